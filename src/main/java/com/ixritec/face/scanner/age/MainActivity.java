/*
 * Runs a camera-based age game on a single screen. Once the camera permission is granted, onCreate
 * sets up the camera view, accelerometer, sounds, ads and share helpers, then waits for the camera
 * view to report a face. A scan tap picks a random result index, an age in that index's range and
 * a random day and month for a zodiac sign, fills the share card and requests a shot. OnShot runs
 * a five-second scan-line animation, after which shotUpdater finishes the game. The yesClick flag
 * gates most buttons until GameState reports that a transition has ended, and a fully watched
 * Unity video unlocks the extra-ages or exact-days mode through sFun.
 */
package com.ixritec.face.scanner.age;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import java.util.ArrayList;
import java.util.Random;

import org.opencv.android.OpenCVLoader;
import org.wazzapps.sdk.WazzTrackedActivity;

/**
 * Receives callbacks from four sources: CameraView (OnShot, OnFaceDetect), the accelerometer,
 * Unity Ads (onHide, onVideoCompleted and others) and GameState (the three *GameEnd methods).
 */
public class MainActivity extends AppCompatActivity implements WazzTrackedActivity, CameraView.CameraViewCallback, SensorEventListener, IUnityAdsListener, GameState.GameStateCallback {

    /**
     * Also returned by getActivityName, so it serves as both the log tag and the tracked activity
     * name.
     */
    private String TAG = "MainActivity";

    private CameraView camera;
    /**
     * Snapshot of the share card taken in onFinishGameEnd; it stays null until the first game
     * finishes, and every share button passes it along as it is.
     */
    private Bitmap bitmap_sh = null;

    private String share_link = "";

    private GAdv adV;

    /**
     * end plays when the result appears in shotUpdater, and cameraClick plays on each scan tap;
     * both are released in onDestroy.
     */
    private MediaPlayer end, cameraClick;

    private AlphaAnimation flashAnim;

    private Share shareAll;

    /**
     * Only the length of this array is read, to bound the random result index in onStartAnalClick.
     */
    private String[] results;

    /**
     * Drawable ids resolved from the same string array as results, so an index into results
     * selects the matching image when one exists.
     */
    private ArrayList<Integer> rImages;

    private SFun sFun;

    private String sharerText;

    /**
     * Input gate: it is cleared when a game starts, repeats or finishes, and set again by the
     * GameState end callbacks, so only one transition runs at a time.
     */
    private boolean yesClick = true;

    private int displayW, displayH;

    /**
     * needScan is true from startGame until a scan tap or repeat; checkPhoto is false from a scan
     * tap until OnShot; skipVideo is cleared only by a fully watched video; zodiac marks the mode
     * that shows the zodiac image.
     */
    private boolean needScan = false, checkPhoto = true, skipVideo = true, showAdv = false, zodiac = false;

    private Sensor senAccelerometer;
    private SensorManager senSensorManager;

    private int countGames = 0;
    /**
     * 1 selects the extra-ages unlock and 2 the exact-days unlock; it picks both the dialog text
     * in showUnityAd and the flag that openAges sets.
     */
    private int unityAdId = 1;

    private GameState gameState;

    static {
        // Loads the OpenCV native libraries once, when the class loads; a failure is only logged,
        // and the activity continues.
        if(!OpenCVLoader.initDebug()){
            Log.d("ERROR", "Unable to load OpenCV");
        } else{
            Log.d("SUCCESS", "OpenCV loaded");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode) {
            // 108 must match the request code used in onCreate. A grant recreates the activity so
            // onCreate runs its full path. A denial asks again straight away, unless the user chose
            // not to be asked again: the system would then deny at once, and again, without end.
            case 108: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    recreate();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA))
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA},108);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the permission, only the request is made and every field set below stays null,
        // which is why the lifecycle methods check camera, shareAll and senSensorManager before
        // using them.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA},108);
        }else {

            // Получаем менеджер датчиков
            senSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);


            // A window feature must be requested before setContentView, so these steps have to
            // stay above it.
            super.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            setContentView(R.layout.activity_main);

            // setTip looks up R.id.tip, so it can only run after the layout is set.
            setTip();

            // Initial state: the scan button stays hidden and the instruction stays shown until
            // OnFaceDetect receives a face frame.
            findViewById(R.id.start_anal).setVisibility(View.INVISIBLE);
            findViewById(R.id.info_anal).setVisibility(View.VISIBLE);
            findViewById(R.id.repeat).setVisibility(View.INVISIBLE);
            findViewById(R.id.save).setVisibility(View.INVISIBLE);
            findViewById(R.id.vk).setVisibility(View.INVISIBLE);
            findViewById(R.id.in).setVisibility(View.INVISIBLE);
            findViewById(R.id.share).setVisibility(View.INVISIBLE);



            camera = findViewById(R.id.camera);
            camera.setCallback(this);
            camera.open();
            share_link = this.getResources().getString(R.string.share_link);

            shareAll = new Share(this);
            adV = new GAdv(this);


            sFun = new SFun(this);


            gameState = new GameState(this);
            gameState.setCallback(this);

            // Registers this activity as the ads listener, so onHide and onVideoCompleted below
            // drive the unlock flow.
            UnityAds.init(MainActivity.this, "YOUR_UNITY_GAME_ID", this);
            UnityAds.setListener(MainActivity.this);

            // setSizes has to run before any result text is set, because it fixes the text size
            // and margins of the share card.
            setSizes();
            checkAges();

            randomGame();



            // Pulses the analyzing label between half and full opacity, one second each way,
            // reversing without end.
            AlphaAnimation aa = new AlphaAnimation(0.5f,1.0f);
            aa.setRepeatCount(Animation.INFINITE);
            aa.setRepeatMode(Animation.REVERSE);
            aa.setDuration(1000);

            findViewById(R.id.analyzing).startAnimation(aa);

            // The white flash fades from opaque to clear over 200 ms; fillAfter keeps it clear,
            // and the end listener then hides the view.
            flashAnim = new AlphaAnimation(1f, 0f);
            flashAnim.setDuration(200);
            flashAnim.setFillAfter(true);
            flashAnim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.flash).setVisibility(View.INVISIBLE);
                }
            });

            end = MediaPlayer.create(this, R.raw.ok);
            cameraClick = MediaPlayer.create(this, R.raw.camera_click);

            results = getResources().getStringArray(R.array.q);

            rImages = new ArrayList<Integer>();
            String[] resource_images = getResources().getStringArray(R.array.q);
            for (String r_image : resource_images) {
                // getIdentifier returns 0 when no drawable has that name, and such names are
                // skipped, so rImages can be shorter than results; onStartAnalClick checks the
                // size before indexing.
                int result = getResources().getIdentifier(r_image, "drawable", getPackageName());
                if (result != 0) {
                    rImages.add(result);
                }
            }


            // Registering a listener, even an empty one, makes the view clickable, so taps on it
            // are consumed instead of reaching the views behind it.
            findViewById(R.id.loading).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            final ImageView useOtherCamera = findViewById(R.id.useOtherCamera);

            // With one camera the toggle button is hidden; otherwise the view starts on the front
            // camera.
            if (Camera.getNumberOfCameras() == 1) {
                Log.d(TAG, "Just one camera :((");
                useOtherCamera.setVisibility(View.INVISIBLE);
            } else {
                camera.setFrontCamera();
            }

            findViewById(R.id.anal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            // The popup, shown by openAges after the extra-ages unlock, hides itself on any tap.
            findViewById(R.id.popup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setVisibility(View.INVISIBLE);
                }
            });
        }

        }

    private void randomGame(){
    }

    /**
     * An empty stored value means locked: the more-ages button then shows its lock icon.
     */
    private void checkAges(){
        if(sFun.getVar("ages").equals("")) {
            ((ImageView)findViewById(R.id.button3_more)).setImageResource(R.mipmap.button3_lock);
        } else {
            ((ImageView)findViewById(R.id.button3_more)).setImageResource(R.mipmap.button3);
        }
        // Once exact days are unlocked, the button is removed and the day count is appended to the
        // text the result line already holds.
        if(sFun.getVar("exactages").equals("")) {

            findViewById(R.id.exactage).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.exactage).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tresult_bottom)).append(" " + fullDays + " " + days);
        }
    }

    /**
     * Reached only from onHide after a video was watched to the end; unityAdId chooses which flag
     * to set, and only the extra-ages unlock shows the popup.
     */
    private void openAges(){
        if(unityAdId == 1) {
            if (sFun.getVar("ages").equals("")) {
                sFun.setVar("ages", "1");
            }
            findViewById(R.id.popup).setVisibility(View.VISIBLE);
        } else {
            if (sFun.getVar("exactages").equals("")) {
                sFun.setVar("exactages", "1");
            }
        }
        checkAges();
    }

    /**
     * Every size derives from the screen width. For example, a width of 1080 gives share_size 864,
     * text of 51.84 px, a top margin of 43, side margins of 60, a zodiac image of 259 px square
     * and catimg margins of 103.
     */
    private void setSizes() {
        //получаем размеры экрана и устанавливаем размеры шаринга
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        displayH = displaymetrics.heightPixels;
        displayW = displaymetrics.widthPixels;

        Log.d("display", String.valueOf(displayW) + " " + String.valueOf(displayH));
        // фон
        BitmapDrawable background = (BitmapDrawable) getResources().getDrawable(R.mipmap.startscreen);
        // The start screen keeps the bitmap's aspect ratio: its height is the screen width times
        // height over width.
        float ratio = ((float)background.getBitmap().getHeight() / (float)background.getBitmap().getWidth());

        findViewById(R.id.startscreen).getLayoutParams().width = displayW;
        findViewById(R.id.startscreen).getLayoutParams().height = (int)(displayW * ratio);


        //шаринг результата
        int share_size = (int)(displayW*0.8);
        findViewById(R.id.share_inner).getLayoutParams().width = share_size;
        findViewById(R.id.share_inner).getLayoutParams().height = share_size;

        //размер текста
        ((TextView)findViewById(R.id.tresult_top)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(share_size*0.06));
        ((TextView)findViewById(R.id.tresult_bottom)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(share_size*0.06));

        //позиция и размер текста
        RelativeLayout.LayoutParams share_innerTop= (RelativeLayout.LayoutParams) findViewById(R.id.tresult_top).getLayoutParams();
        share_innerTop.topMargin = (int)(share_size*0.05);
        share_innerTop.rightMargin = (int)(share_size*0.07);
        findViewById(R.id.tresult_top).setLayoutParams(share_innerTop);

        RelativeLayout.LayoutParams share_innerBottom= (RelativeLayout.LayoutParams) findViewById(R.id.tresult_bottom).getLayoutParams();
        share_innerBottom.bottomMargin = (int)(share_size*0.07);
        share_innerBottom.leftMargin = (int)(share_size*0.07);
        findViewById(R.id.tresult_bottom).setLayoutParams(share_innerBottom);



        findViewById(R.id.zodiac).getLayoutParams().width = (int)(share_size*0.3);
        findViewById(R.id.zodiac).getLayoutParams().height = (int)(share_size*0.3);




        RelativeLayout.LayoutParams cutfaceMask= (RelativeLayout.LayoutParams) findViewById(R.id.catimg).getLayoutParams();
        cutfaceMask.topMargin = (int)(share_size*0.12);
        cutfaceMask.leftMargin = (int)(share_size*0.12);
        cutfaceMask.rightMargin = (int)(share_size*0.12);
        cutfaceMask.bottomMargin = (int)(share_size*0.12);
        findViewById(R.id.catimg).setLayoutParams(cutfaceMask);
    }

    public void onToggleCam(View v){
        camera.toggleCamera();
    }

    public void onStartAnalClick(View v) {
        // Both flags are cleared at once, so further taps do nothing until OnShot sets checkPhoto
        // again and startGame sets needScan again.
        if(needScan && checkPhoto) {
            needScan = false;
            checkPhoto = false;
            Random r = new Random();
            int index = r.nextInt(results.length);

            // Index ranges: 0 gives 1..4, 1 gives 5..11, 2 gives 12..18, 3 gives 19..30, 4 gives
            // 31..55, 5 gives 56..70 and 6 gives 71..100; any other index keeps 50. For example,
            // index 3 adds 19 to nextInt(12), which is 0..11.
            long age = 50;
            switch(index){
                case 0: age = r.nextInt(4) + 1;
                    break;
                case 1: age = r.nextInt(7) + 5;
                    break;
                case 2: age = r.nextInt(7) + 12;
                    break;
                case 3: age = r.nextInt(12) + 19;
                    break;
                case 4: age = r.nextInt(25) + 31;
                    break;
                case 5: age = r.nextInt(15) + 56;
                    break;
                case 6: age = r.nextInt(30) + 71;
                    break;
            }
            // day falls in 1..27 and month in 1..11; the sign number from Zodiac.signOf names a
            // drawable of the form zodiac_N.
            int day = r.nextInt(27)+1;
            int month = r.nextInt(11)+1;

            int sign = Zodiac.signOf(day, month);

            int resId = this.getResources().getIdentifier("zodiac_" + sign, "drawable", this.getPackageName());

            ((ImageView)findViewById(R.id.zodiac)).setImageResource(resId);
            // month is 1..11, so fullDays is 30..330 in steps of 30. For example, month 4 gives 120,
            // plurals(120) is 5, and the days3 form is used.
            fullDays = month * 30;
            // Picks the word form for the age; days below picks the form for the day count.
            String myage = ageresult(age);

            if(plurals(fullDays) == 1) { days = getString(R.string.days1);}
            else if(plurals(fullDays) == 2) {days = getString(R.string.days2);}
            else {days = getString(R.string.days3);}

            // The day count is shown only after the exact-days unlock, which matches the append
            // made in checkAges.
            if(sFun.getVar("exactages").equals("")) {
                ((TextView) findViewById(R.id.tresult_bottom)).setText(String.valueOf(age + " "+ myage));
            } else {
                ((TextView) findViewById(R.id.tresult_bottom)).setText(String.valueOf(age + " "+ myage + " " + fullDays + " "+ days));
            }

            if(rImages.size() > index){
                ((ImageView) findViewById(R.id.catimg)).setImageResource(rImages.get(index));
            }

            // Rewinding before start makes the click sound play from the beginning even when taps
            // come fast.
            if(cameraClick.isPlaying()) cameraClick.pause();
            cameraClick.seekTo(0);
            cameraClick.start();

            ImageView flash = findViewById(R.id.flash);
            flash.setVisibility(View.VISIBLE);
            // Clearing first lets the fade restart from full opacity when the previous flash has
            // not finished.
            flash.clearAnimation();
            flash.startAnimation(flashAnim);

            // OnShot, the callback that takes the captured bitmap, is where checkPhoto is set back
            // to true.
            camera.shot();


        }
    }

    // Plural form class for Russian words: 1 (one), 2 (few) or 5 (many)
    private Long plurals(long n) {
        long p;
        // z holds the last two digits, so 111 is treated like 11. Examples: 21 gives 1, 12 gives 5
        // (the 11..19 range), and 104 gives 2.
        long z = Math.abs(n) % 100;
        if ((z >= 11) && (z <= 19)) {
            p = 5;
        } else {
            switch ((int) (z % 10)) {
                case 1:
                    p = 1;
                    break;
                case 2:
                case 3:
                case 4:
                    p = 2;
                    break;
                default:
                    p = 5;
            }
        }
        return p;
    }

    private long fullDays;
    private String days;


    /**
     * The parameter is reused to hold the last digit. For example, 23 gives n 23 and digit 3, so
     * age_name1; 11 gives age_name2; 21 gives age_name0.
     */
    private String ageresult(Long age) {

        String myage = getString(R.string.age_name2);

        // For 0, no branch below matches (n is 0 and the digit is 0), so the empty word is kept.
        if (age == 0) {
            myage = "";
        }
        Long n = Math.abs(age) % 100;
        age = n % 10;
        Log.d(TAG+" myage", String.valueOf(n));
        if (n > 10 && n < 20) { myage = getString(R.string.age_name2); }
        else if (age > 1 && age < 5) { myage = getString(R.string.age_name1); }
        else if (age == 1) { myage = getString(R.string.age_name0); }
        return myage;
    }

    /**
     * Starts the plain mode, so the zodiac image is not shown.
     */
    public void onStartClick(View v) {
        if(yesClick)
        {
            zodiac = false;
            startGame();
        }
    }

    private void startGame(){
        // Input stays blocked until GameState calls onStartGameEnd.
        yesClick = false;
        gameState.startGame();

        camera.resumeCamera();
        needScan = true;
        // The zodiac image needs both the zodiac mode and the extra-ages unlock.
        if(zodiac && !sFun.getVar("ages").equals("")) {
            findViewById(R.id.zodiac).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.zodiac).setVisibility(View.INVISIBLE);
        }
        // While detection is on, OnFaceDetect shows or hides the scan button depending on whether
        // a face frame arrives.
        camera.startFaceDetection(true);
    }

    public void onMoreAgesClick(View v) {
        if(yesClick)
        {
            // A locked mode offers the video with unityAdId 1; an unlocked one starts the zodiac
            // game directly.
            if(sFun.getVar("ages").equals("")) {
                unityAdId = 1;
                showUnityAd();
            } else {
                zodiac = true;
                startGame();
            }
        }
    }

    public void onBackClick(View v) {
        repeat();
    }

    public void onVkClick(View v) {
        if(yesClick)
        {
            // The second argument names the target ("vk", "share", "in" or "save"); bitmap_sh is
            // null until a game has finished.
            shareAll.shareButtons(bitmap_sh, "vk", sharerText);
        }
    }

    public void onShareClick(View v) {
        if(yesClick)
        {
            shareAll.shareButtons(bitmap_sh, "share", sharerText);
        }
    }

    public void onInstaClick(View v) {
        if(yesClick)
        {
            shareAll.shareButtons(bitmap_sh, "in", sharerText);
        }
    }

    public void onSaveClick(View v) {
        if(yesClick)
        {
            shareAll.shareButtons(bitmap_sh, "save", sharerText);
        }
    }

    public void onRepeatClick(View v) {
        repeat();
    }

    public void onMoreGamesClick(View v) {
        if(yesClick)
        {
            // The market scheme needs a store app; without one, ActivityNotFoundException leads to
            // the web address instead.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=ExampleDev")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=ExampleDev")));
            }


        }
    }

    public void onExactAgeClick(View view) {
        if(yesClick)
        {
            // Does nothing once exact days are unlocked; otherwise it offers the video with
            // unityAdId 2.
            if(sFun.getVar("exactages").equals("")) {
                unityAdId = 2;
                showUnityAd();
            }

        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // Paired with reportActivityStop in onStop, so that analytics see the visible period of
        // the activity.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Accelerometer updates stop while paused and are registered again in onResume.
        if(senSensorManager != null) senSensorManager.unregisterListener(this);
        if(camera != null) camera.onPause();
        if(shareAll != null) shareAll.pauseVK();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(senSensorManager != null) senSensorManager.registerListener(this, senAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);
        UnityAds.changeActivity(this);
        UnityAds.setListener(this);
        if(camera != null) camera.onResume();
        if(shareAll != null) { shareAll.resumeVK(); }
        // The camera is resumed half a second after onResume, on a Handler tied to the main
        // thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if(camera != null) camera.resumeCamera();
            }
        }, 500);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(shareAll != null) shareAll.destroyVK();
        // Drops a pending shotUpdater, which would otherwise play a sound and finish the game
        // after destruction.
        shotHdl.removeCallbacks(shotUpdater);
        if(end != null) end.release();
        if(cameraClick != null) cameraClick.release();
    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes the menu key, so it gets no default handling.
        if( keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // An invisible menu means a game screen is showing, so back returns to the start instead
        // of closing the activity. Without the camera permission no layout is set, and back closes.
        if(findViewById(R.id.menu) != null && findViewById(R.id.menu).getVisibility() == View.INVISIBLE) {
            repeat();
        } else { super.onBackPressed(); }
    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        Sensor mySensor = sensorEvent.sensor;
        // The hint only matters during a scan. An x-axis reading beyond 5 m/s² in either direction
        // shows the reset hint; for example, x = 6.2 shows it and x = -3 hides it.
        if(needScan) {
            if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float x = sensorEvent.values[0];
                float y = sensorEvent.values[1];
                float z = sensorEvent.values[2];

                Log.d(TAG, String.valueOf(x) + "," + String.valueOf(y) + "," + String.valueOf(z));

                if (Math.abs(x) > 5) {
                    findViewById(R.id.reset).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.reset).setVisibility(View.INVISIBLE);
                }
            }
        } else {
            findViewById(R.id.reset).setVisibility(View.INVISIBLE);
        }



    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    private void repeat() {
        // Shares the yesClick gate, so a repeat cannot start in the middle of another transition;
        // onRepeatGameEnd re-enables input and hides the share layout.
        if(yesClick)
        {
            yesClick = false;
            gameState.repeatGame();
            setTip();
            camera.startFaceDetection(false);
            findViewById(R.id.start_anal).setVisibility(View.INVISIBLE);
            findViewById(R.id.info_anal).setVisibility(View.VISIBLE);
            adV.showAD();
            // Clearing needScan stops scan taps and hides the accelerometer hint.
            needScan = false;

        }
    }

    private void setTip() {
        // The tips array must not be empty, because nextInt(0) throws IllegalArgumentException.
        Random rnd = new Random();
        String[] tips = getResources().getStringArray(R.array.tips);
        ((TextView) findViewById(R.id.tip)).setText(tips[rnd.nextInt(tips.length)]);
    }

    @Override
    public String getActivityName() {
        return TAG;
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every activity result goes to the share helper, whatever its request code.
        shareAll.activityResultVK(requestCode, resultCode, data);

    }

    /**
     * The handler is created while the activity is constructed on the main thread, so shotUpdater
     * runs on the UI thread.
     */
    final Handler shotHdl = new Handler();
    final Runnable shotUpdater = new Runnable() {
        // Runs WAITING ms after OnShot: it replays the end sound from the start, asks GameState to
        // finish (which leads to onFinishGameEnd) and builds the text used by the share buttons.
        public void run() {
            if (end.isPlaying()) end.pause();
            end.seekTo(0);
            end.start();
            gameState.finishGame();

            sharerText = getString(R.string.iplay) +" "+ getString(R.string.inapp) +" "+getString(R.string.app_name)+" "+getString(R.string.hash)+" "+share_link;

        }
    };

    @Override
    public void OnShot(Bitmap b) {

        final ImageView start_scan = findViewById(R.id.cutface_anal);
        start_scan.setImageBitmap(b);

        // The current size of the image view sizes the scan-line container and the line's travel,
        // so the line sweeps the face image.
        int ssh = start_scan.getHeight();
        int ssw = start_scan.getWidth();
        int WAITING = 5000;

        findViewById(R.id.anal_line).clearAnimation();

        findViewById(R.id.linear_anal).requestLayout();
        findViewById(R.id.linear_anal).getLayoutParams().height = ssh;
        findViewById(R.id.linear_anal).getLayoutParams().width = ssw;

        findViewById(R.id.anal_line).requestLayout();
        findViewById(R.id.anal_line).getLayoutParams().width = ssw;
        // The line moves down ssh - 30 px over 5000 ms and stays at the bottom; for example, a 600
        // px image gives 570 px of travel.
        TranslateAnimation ta= new TranslateAnimation(0, 0, 0, ssh - 30);
        ta.setDuration(WAITING);
        ta.setFillAfter(true);

        findViewById(R.id.anal_line).startAnimation(ta);

        findViewById(R.id.anal).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.cutface)).setImageBitmap(b);
        findViewById(R.id.share_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.iv).setVisibility(View.INVISIBLE);

        // Uses the same WAITING as the animation, so the result arrives just as the line reaches
        // the bottom.
        shotHdl.postDelayed(shotUpdater, WAITING);
        checkPhoto = true;


        camera.startFaceDetection(false);
    }

    @Override
    public void OnFaceDetect(Bitmap frame) {
        // A non-null frame means a face was found: the scan button and preview appear; null
        // returns to the instruction text.
        if(frame != null) {
            findViewById(R.id.start_anal).setVisibility(View.VISIBLE);
            findViewById(R.id.info_anal).setVisibility(View.INVISIBLE);
            findViewById(R.id.iv).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.iv)).setImageBitmap(frame);
        }
        else {
            findViewById(R.id.start_anal).setVisibility(View.INVISIBLE);
            findViewById(R.id.info_anal).setVisibility(View.VISIBLE);
            findViewById(R.id.iv).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onRepeatGameEnd() {
        yesClick = true;
        findViewById(R.id.share_layout).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onFinishGameEnd() {
        yesClick = true;
        ((ImageView)findViewById(R.id.ramka)).setImageResource(R.mipmap.ramka_share);
        // The share frame is swapped in only for the capture, so the snapshot carries ramka_share
        // while the screen goes back to ramka.
        findViewById(R.id.share_inner).setDrawingCacheEnabled(true);
        bitmap_sh = Bitmap.createBitmap(findViewById(R.id.share_inner).getDrawingCache());
        findViewById(R.id.share_inner).setDrawingCacheEnabled(false);
        ((ImageView)findViewById(R.id.ramka)).setImageResource(R.mipmap.ramka);
    }

    @Override
    public void onStartGameEnd() {
        yesClick = true;
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {
        // skipVideo starts as true and is cleared only by a completed video. Each close sets it
        // back, so closing a video that was skipped, or never completed, unlocks nothing.
        if(!skipVideo) {
            openAges();
        }
        skipVideo = true;
    }

    public void showUnityAd(){

        String message;
        // unityAdId, set by the caller, chooses which offer the dialog describes.
        if(unityAdId == 1) {
            message = getString(R.string.video);
        } else {
            message = getString(R.string.video2);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The video plays only when both checks pass; otherwise a short toast is
                        // shown and nothing unlocks.
                        if (UnityAds.canShow() && UnityAds.canShowAds()) {
                            UnityAds.show();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.notdownload), Toast.LENGTH_SHORT).show();


                        }

                    }

                });
        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                    }

                });

        AlertDialog alert = builder.create();
        alert.show();

        Button cancelButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button okButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        if (cancelButton != null) {
            cancelButton.setBackgroundColor(Color.parseColor("#ff796a"));
        }
        // Styles both buttons white, bold and 15 sp, with red for cancel and green for OK.
        cancelButton.setTextColor(Color.parseColor("#ffffff"));
        cancelButton.setTypeface(null, Typeface.BOLD);
        cancelButton.setTextSize(15);
        if (okButton != null) {
            okButton.setBackgroundColor(Color.parseColor("#95dc72"));
        }
        okButton.setTextColor(Color.parseColor("#ffffff"));
        okButton.setTypeface(null, Typeface.BOLD);
        okButton.setTextSize(15);

        // yesClick is set true here whatever the dialog outcome.
        yesClick = true;

    }

    @Override
    public void onVideoStarted() {
        // When the video is started.
    }

    @Override
    public void onVideoCompleted(String rewardItemKey, boolean skipped) {
        // When the video is completed.
        if (skipped) {
            Log.d("skipped", "Video was skipped!");
            skipVideo = true;
        } else {
            Log.d("skipped", "Video not skipped!");
            skipVideo = false;
        }
    }

    @Override
    public void onFetchCompleted() {
        // When the fetch API in UnityAds is completed.
    }

    @Override
    public void onFetchFailed() {
        // When the fetch API in UnityAds is failed.
    }



}
