/*
 * Robolectric tests drive MainActivity as a user would. Each opens the activity on the phone that
 * StartApp.phone sets up, clicks views, feeds preview frames and face reports into CameraView, and
 * advances the main looper so fades and delayed steps finish. The assertions read view visibility,
 * drawables, toasts, dialogs and started intents. The ad stubs' InterstitialAd.fillRequests and
 * UnityAds.readyVideo decide which ads are available, and the last test checks Zodiac alone.
 */
package com.ixritec.face.scanner.age;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.ads.android.UnityAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One array serves both as the requested permission in answer and as the key for the rationale
     * setting.
     */
    private final String[] camera = {Manifest.permission.CAMERA};

    private static void idle(int ms) {
        // Runs the main looper tasks due within ms of virtual time, so fades (300 ms) and delayed
        // posts finish without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static MainActivity open() {
        // phone() must run before the activity is built, so that its cameras, sounds and camera
        // permission are in place when setup opens the camera.
        StartApp.phone();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String toast() {
        // Toasts are shown through the main looper, so pending tasks run first.
        idle(0);
        return ShadowToast.getTextOfLatestToast();
    }

    private static boolean shows(MainActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int picture(MainActivity a, int id) {
        // Gives the resource the drawable was loaded from, which the tests compare with mipmap ids
        // or turn into an entry name.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void face(MainActivity a, boolean face) {
        CameraView view = a.findViewById(R.id.camera);
        Camera.Size size = view.camera.getParameters().getPreviewSize();
        // A zero-filled NV21 buffer of the preview's size: w*h luma bytes plus w*h/2 chroma bytes,
        // the size CameraView.bitmap indexes into. It must come before the face report, since
        // without a frame CameraView reports null.
        shadowOf(view.camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        Camera.Face[] faces = face ? new Camera.Face[]{new Camera.Face()} : new Camera.Face[0];
        // Left of and slightly below the centre in the camera's -1000..1000 coordinates.
        if (face) faces[0].rect = new Rect(-300, -200, 100, 300);
        view.onFaceDetection(faces, view.camera);
    }

    /** From the button given to the card, as a user plays it. */
    private static String game(MainActivity a, int button) {
        // The 1000 ms idle outlasts the 300 ms menu fade; the 6000 ms idle is the time the test
        // allows the analysis before it reads the result.
        a.findViewById(button).performClick();
        idle(1000);
        face(a, true);
        a.findViewById(R.id.start_anal).performClick();
        idle(6000);
        return ((TextView) a.findViewById(R.id.tresult_bottom)).getText().toString();
    }

    private static void watchVideo(MainActivity a, int button) {
        a.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** The user's answer to the camera request, as the system hands it over. */
    private void answer(MainActivity a, int result) {
        // The extras the platform puts in a permission result. Dispatched with request code 108
        // under the requestPermissions key, they reach the activity as a permission result.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", camera)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", 108, -1, data);
    }

    /** The Russian word form for n: one (1, 21 ...), few (2-4, 22-24 ...) or many (the rest). */
    private static String word(MainActivity a, int n, int one, int few, int many) {
        // teen marks 11..19 in the last two digits: 21 gives one, 23 gives few, 12 gives many
        // through teen, and 25 and 10 give many.
        int last = n % 10, teen = n % 100 > 10 && n % 100 < 20 ? 1 : 0;
        return a.getString(teen == 0 && last == 1 ? one : teen == 0 && last > 1 && last < 5 ? few : many);
    }

    @Test
    public void asksForTheCameraUntilAllowedOrRefusedForGoodThenShowsTheMenuWithATip() {
        // Built without phone(), so the camera is not yet allowed and the activity asks for it.
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object asked = shadowOf(refused).getLastRequestedPermission();
        answer(refused, PackageManager.PERMISSION_DENIED); // "don't ask again": no rationale
        // With no rationale to show, the denial is final: no new request is made, and back closes
        // the activity.
        assertSame(asked, shadowOf(refused).getLastRequestedPermission());
        refused.onBackPressed();
        assertTrue(refused.isFinishing());

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        asked = shadowOf(c.get()).getLastRequestedPermission();
        assertEquals(108, shadowOf(c.get()).getLastRequestedPermission().requestCode);
        shadowOf(c.get().getPackageManager()).setShouldShowRequestPermissionRationale(camera[0], true);
        answer(c.get(), PackageManager.PERMISSION_DENIED);
        // With a rationale to show, the activity asks again after a denial.
        assertNotSame(asked, shadowOf(c.get()).getLastRequestedPermission());
        assertArrayEquals(camera, shadowOf(c.get()).getLastRequestedPermission().requestedPermissions);

        // phone() now grants the permission and adds the cameras that the activity opens once it
        // gets the answer.
        StartApp.phone();
        answer(c.get(), PackageManager.PERMISSION_GRANTED);
        idle(1000);
        MainActivity a = c.get();
        assertTrue(shows(a, R.id.menu));
        String tip = ((TextView) a.findViewById(R.id.tip)).getText().toString();
        assertTrue(Arrays.asList(a.getResources().getStringArray(R.array.tips)).contains(tip));
    }

    @Test
    public void scanShowsTheAnalyseButtonOnlyWhileTheCameraSeesAFace() {
        MainActivity a = open();
        a.findViewById(R.id.button1).performClick();
        idle(1000);
        assertFalse(shows(a, R.id.menu));
        face(a, true);
        assertTrue(shows(a, R.id.start_anal));
        assertNotNull(((ImageView) a.findViewById(R.id.iv)).getDrawable());
        face(a, false);
        assertTrue(shows(a, R.id.info_anal));
        assertFalse(shows(a, R.id.start_anal));

        // Per this test the scan opens camera 1, the front one in phone(), and the toggle wraps to
        // 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        a.findViewById(R.id.useOtherCamera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // A tilted phone; the second reading, with gravity along y, is an upright one.
        a.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[]{-7, 6, 3}).build());
        assertTrue(shows(a, R.id.reset));
        a.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[]{1, 9.8f, 0}).build());
        assertFalse(shows(a, R.id.reset));
    }

    @Test
    public void aGameEndsWithTheAgeItsBandsPictureAndTheCardThatIsSavedSharedAndLeft() throws Exception {
        MainActivity a = open();
        String[] card = game(a, R.id.button1).split(" ");
        int age = Integer.parseInt(card[0]);
        assertEquals(2, card.length);
        assertEquals(word(a, age, R.string.age_name0, R.string.age_name1, R.string.age_name2), card[1]);
        int band = 0;
        // Counts the band starts the age has reached: 30 passes 5, 12 and 19, giving band 3 as the
        // index into R.array.q.
        for (int start : new int[]{5, 12, 19, 31, 56, 71}) if (age >= start) band++;
        String bandPicture = a.getResources().getStringArray(R.array.q)[band];
        assertEquals(bandPicture, a.getResources().getResourceEntryName(picture(a, R.id.catimg)));
        assertFalse(shows(a, R.id.anal));
        int[] cardButtons = {R.id.repeat, R.id.save, R.id.vk, R.id.in, R.id.share};
        for (int id : cardButtons) assertTrue(shows(a, id));

        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // The shadow resolver's first insert gets id 1, so the saved PNG's bytes land in gallery.
        shadowOf(a.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery);
        a.findViewById(R.id.save).performClick();
        assertTrue(gallery.size() > 0);
        assertEquals(a.getString(R.string.saved), toast());
        a.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(a.getString(R.string.share_link)));
        a.findViewById(R.id.vk).performClick();
        assertEquals("com.vkontakte.android", shadowOf(a).getNextStartedActivity().getPackage());
        a.findViewById(R.id.in).performClick();
        assertEquals("com.instagram.android", shadowOf(a).getNextStartedActivity().getPackage());
        // From here on no activity resolves, so the app-specific intents fail and the noapp toast
        // shows.
        shadowOf(a.getApplication()).checkActivities(true);
        a.findViewById(R.id.vk).performClick();
        assertEquals(a.getString(R.string.noapp), toast());

        // Loads the ad that GAdv requested when the activity was created, so repeat can show it.
        InterstitialAd.fillRequests();
        a.findViewById(R.id.repeat).performClick();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        a.findViewById(R.id.button3_more).performClick(); // while the menu comes back: ignored
        assertSame(ad, ShadowDialog.getLatestDialog());
        idle(1000);
        assertTrue(shows(a, R.id.menu));
        for (int id : cardButtons) assertFalse(shows(a, id));

        game(a, R.id.button1);
        a.onBackPressed();
        idle(1000);
        assertTrue(shows(a, R.id.menu));
        assertFalse(shows(a, R.id.share_layout));
    }

    @Test
    public void aWatchedVideoUnlocksTheZodiacAndTheExactAgeForGood() {
        MainActivity a = open();
        // readyVideo(false) comes before each unlock here, while readyVideo(true) in the next test
        // unlocks nothing.
        UnityAds.readyVideo(false);
        watchVideo(a, R.id.button3_more);
        assertTrue(shows(a, R.id.popup));
        assertEquals(R.mipmap.button3, picture(a, R.id.button3_more));
        a.findViewById(R.id.popup).performClick();
        game(a, R.id.button3_more);
        assertTrue(shows(a, R.id.zodiac));
        assertTrue(a.getResources().getResourceEntryName(picture(a, R.id.zodiac)).matches("zodiac_([1-9]|1[0-2])"));
        a.findViewById(R.id.repeat).performClick();
        idle(1000);

        UnityAds.readyVideo(false);
        watchVideo(a, R.id.exactage);
        assertEquals(View.GONE, a.findViewById(R.id.exactage).getVisibility());
        String[] card = game(a, R.id.button1).split(" ");
        assertFalse(shows(a, R.id.zodiac));
        // With the exact age unlocked, the card reads age, word, days, word.
        assertEquals(4, card.length);
        int days = Integer.parseInt(card[2]);
        assertEquals(word(a, days, R.string.days1, R.string.days2, R.string.days3), card[3]);

        // A new activity in the same test keeps the unlocks, so they are stored outside the
        // activity.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.mipmap.button3, picture(a, R.id.button3_more));
        assertEquals(View.GONE, a.findViewById(R.id.exactage).getVisibility());
    }

    @Test
    public void noVideoReadyOrASkippedOneUnlocksNothing() {
        MainActivity a = open();
        // readyVideo has not been called here, so no video is ready and the notdownload toast
        // shows.
        watchVideo(a, R.id.button3_more);
        assertEquals(a.getString(R.string.notdownload), toast());
        UnityAds.readyVideo(true);
        watchVideo(a, R.id.exactage);
        assertEquals(R.mipmap.button3_lock, picture(a, R.id.button3_more));
        assertTrue(shows(a, R.id.exactage));
        assertFalse(shows(a, R.id.popup));
    }

    @Test
    public void moreGamesOpensTheStoreOrElseItsWebPage() throws Exception {
        MainActivity a = open();
        a.findViewById(R.id.button2).performClick();
        // Robolectric starts any intent until checkActivities(true); after that the market link
        // has no handler, and the test expects the web page instead.
        assertEquals("market", shadowOf(a).getNextStartedActivity().getData().getScheme());
        shadowOf(a.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("web", "web.Browser");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        // A fake browser that accepts VIEW http intents, so the fallback can resolve.
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, web);
        a.findViewById(R.id.button2).performClick();
        assertEquals("http", shadowOf(a).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void theZodiacSignChangesOnEachSignsFirstDay() {
        // Each row is month, first day, sign; the day before gives the previous sign, with Aries
        // wrapping to 12 (20 March gives Pisces).
        int[][] firstDays = {{1, 20, 11}, {2, 19, 12}, {3, 21, 1}, {4, 20, 2}, {5, 21, 3}, {6, 21, 4},
                {7, 23, 5}, {8, 23, 6}, {9, 23, 7}, {10, 23, 8}, {11, 22, 9}, {12, 22, 10}};
        for (int[] d : firstDays) {
            assertEquals(d[2], Zodiac.signOf(d[1], d[0]));
            assertEquals(d[2] == 1 ? 12 : d[2] - 1, Zodiac.signOf(d[1] - 1, d[0]));
        }
    }
}
