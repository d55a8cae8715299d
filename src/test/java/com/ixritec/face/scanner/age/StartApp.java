/*
 * phone() is shared with MainActivityTest, whose tests call it before building MainActivity.
 * start() does the same, then draws the window's decor view into an ARGB bitmap with Robolectric's
 * native graphics and writes it as PNG.
 */
package com.ixritec.face.scanner.age;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;

/**
 * The host's part, as a phone would do it: a back and a front camera, the sounds, the camera
 * allowed; then MainActivity opens and what the screen shows goes to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** A phone with a back and a front camera, the app's sounds, and the camera allowed. */
    static void phone() {
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            // Both 90 and 270 give CameraView a display rotation of 90.
            info.orientation = facing == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
        }
        for (int raw : new int[]{R.raw.ok, R.raw.camera_click}) {
            // ShadowMediaPlayer rejects a data source it has no info for, so each sound's resource
            // uri is registered, with a 100 ms length and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.ixritec.face.scanner.age/" + raw),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        // Granted up front so MainActivity opens the camera without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void start() throws Exception {
        phone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
