/*
 * Drives one camera through the android.hardware.Camera API. open reads the preview size and
 * orientation and makes this view the frame and face listener. resumeCamera starts the preview
 * once the surface exists, and onPause stops and releases the camera; useCamera runs these in that
 * order to switch cameras. Each preview frame replaces frame and each face report sets face, and
 * shot crops the latest frame around that face, so nothing is produced before the first frame
 * arrives.
 */
package com.ixritec.face.scanner.age;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The camera preview. Faces come from the camera's own face detection; each report hands the
 * latest preview frame (NV21) on as an upright Bitmap, or null when it holds no face.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.FaceDetectionListener, Camera.PreviewCallback {

    public interface CameraViewCallback {
        void OnShot(Bitmap b);
        void OnFaceDetect(Bitmap frame);
    }

    private String TAG = "CameraView";

    Camera camera;
    private int cameraId = 0;
    private CameraViewCallback callback;
    private boolean detecting = false;
    /**
     * Kept by reference, not copied; null until the first preview frame and again after a camera
     * switch, which shot and onFaceDetection both check.
     */
    private byte[] frame;
    private int frameW, frameH;
    private Rect face;
    private boolean front;
    private int rotation; // degrees that turn the camera's picture upright on a portrait screen

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setCallback(CameraViewCallback callback) {
        this.callback = callback;
    }

    public void open() {
        if (camera != null) return;
        camera = Camera.open(cameraId);
        Camera.Size size = camera.getParameters().getPreviewSize();
        frameW = size.width;
        frameH = size.height;
        Camera.CameraInfo info = new Camera.CameraInfo();
        if (cameraId < Camera.getNumberOfCameras()) Camera.getCameraInfo(cameraId, info);
        front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front camera mirrors, so its orientation counts the other way: the 270 that StartApp
        // gives the front camera becomes 90, the same as the back camera's 90.
        rotation = front ? (360 - info.orientation) % 360 : info.orientation;
        camera.setDisplayOrientation(rotation);
        camera.setPreviewCallback(this);
        camera.setFaceDetectionListener(this);
    }

    public void onResume() {
        open();
    }

    public void onPause() {
        if (camera == null) return;
        camera.stopPreview();
        camera.setPreviewCallback(null);
        camera.release();
        camera = null;
    }

    /** (Re)starts the preview on this view's surface, and the face detection if it is on. */
    public void resumeCamera() {
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            Log.d(TAG, "No preview display", e);
        }
        camera.startPreview();
        // Face detection only runs on a started preview, so it is restarted after startPreview,
        // using the flag that startFaceDetection kept while the camera was closed.
        if (detecting) startFaceDetection(true);
    }

    public void setFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                useCamera(i);
                return;
            }
        }
    }

    public void toggleCamera() {
        // Wraps to the first camera: with two cameras, 1 gives 0; Math.max keeps the modulo from
        // dividing by zero when no camera is reported.
        useCamera((cameraId + 1) % Math.max(1, Camera.getNumberOfCameras()));
    }

    private void useCamera(int id) {
        if (id == cameraId) return;
        boolean open = camera != null;
        // Closes first, then reopens and restarts only if the camera was open, so a switch made
        // while paused takes effect on the next open.
        onPause();
        cameraId = id;
        // The old buffer has the previous camera's size, so it is dropped.
        frame = null;
        if (open) {
            open();
            resumeCamera();
        }
    }

    public void startFaceDetection(boolean start) {
        detecting = start;
        if (camera == null) return;
        try {
            if (start) camera.startFaceDetection(); else camera.stopFaceDetection();
        } catch (RuntimeException e) {
            // Already running, or the camera has no face detection.
            Log.d(TAG, "Face detection: " + e.getMessage());
        }
    }

    public void shot() {
        if (frame != null) callback.OnShot(bitmap(square(face)));
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        frame = data;
    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera cam) {
        if (!detecting) return;
        if (faces.length > 0 && frame != null) {
            face = faces[0].rect;
            // The whole frame goes out here, not the face square; face is only remembered for
            // shot.
            callback.OnFaceDetect(bitmap(new Rect(0, 0, frameW, frameH)));
        } else {
            callback.OnFaceDetect(null);
        }
    }

    /** The square of the frame around a face, in the camera's -1000..1000 coordinates. */
    private Rect square(Rect f) {
        // For a 640x480 frame and the face (-300, -200, 100, 300), the centre (-100, 50) maps to
        // pixel (288, 252). The face's longer side is 128 pixels, so half is 96, three quarters of
        // it, and the square is 1.5 times that side, capped at half the shorter frame side. The
        // clamps then keep it inside the frame, giving (192, 156, 384, 348).
        int cx = (f.centerX() + 1000) * frameW / 2000, cy = (f.centerY() + 1000) * frameH / 2000;
        int half = Math.min(Math.max(f.width() * frameW, f.height() * frameH) / 2000 * 3 / 4, Math.min(frameW, frameH) / 2);
        half = Math.max(half, 1);
        cx = Math.min(Math.max(cx, half), frameW - half);
        cy = Math.min(Math.max(cy, half), frameH - half);
        return new Rect(cx - half, cy - half, cx + half, cy + half);
    }

    /** Turns part of the NV21 frame into an upright ARGB bitmap, as the preview shows it. */
    private Bitmap bitmap(Rect r) {
        int w = r.width(), h = r.height();
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int fx = r.left + x, fy = r.top + y;
                // NV21 holds one luma byte per pixel, followed by an interleaved V,U pair for each
                // 2x2 block: fy >> 1 picks the chroma row and fx & ~1 the even byte of the pair.
                int uv = frameW * frameH + (fy >> 1) * frameW + (fx & ~1);
                int lum = frame[fy * frameW + fx] & 0xff, v = (frame[uv] & 0xff) - 128, u = (frame[uv + 1] & 0xff) - 128;
                argb[y * w + x] = 0xff000000 | clamp(lum + 1.402f * v) << 16
                        | clamp(lum - 0.344f * u - 0.714f * v) << 8 | clamp(lum + 1.772f * u);
            }
        }
        Matrix m = new Matrix();
        if (front) m.postScale(-1, 1);
        m.postRotate(rotation);
        return Bitmap.createBitmap(Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888), 0, 0, w, h, m, true);
    }

    private static int clamp(float c) {
        return Math.min(255, Math.max(0, (int) c));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        resumeCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) camera.stopPreview();
    }
}
