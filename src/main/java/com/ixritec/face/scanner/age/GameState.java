/*
 * Every transition goes through fade, which animates the given views together, then sets their
 * final visibility and runs the callback. The loading overlay is up for the 300 ms of a fade and
 * hidden when it ends. setCallback must be called before any transition, since each end calls the
 * callback.
 */
package com.ixritec.face.scanner.age;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * The screen changes of a game: each is a short fade, with the loading overlay catching taps
 * while it runs, and the callback told when it ends.
 */
public class GameState {

    public interface GameStateCallback {
        void onStartGameEnd();
        void onFinishGameEnd();
        void onRepeatGameEnd();
    }

    private static final int[] CARD_BUTTONS = {R.id.repeat, R.id.save, R.id.vk, R.id.in, R.id.share};

    private final Activity activity;
    private GameStateCallback callback;

    public GameState(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(GameStateCallback callback) {
        this.callback = callback;
    }

    /** The menu fades out and leaves the camera screen. */
    public void startGame() {
        fade(new int[]{R.id.menu}, View.INVISIBLE, new Runnable() {
            public void run() {
                callback.onStartGameEnd();
            }
        });
    }

    /** The scan overlay fades out and the card's buttons fade in. */
    public void finishGame() {
        // The scan overlay is hidden at once, without a fade.
        activity.findViewById(R.id.anal).setVisibility(View.INVISIBLE);
        fade(CARD_BUTTONS, View.VISIBLE, new Runnable() {
            public void run() {
                callback.onFinishGameEnd();
            }
        });
    }

    /** The card's buttons and the scan overlay go, and the menu fades in. */
    public void repeatGame() {
        for (int id : CARD_BUTTONS) activity.findViewById(id).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.anal).setVisibility(View.INVISIBLE);
        fade(new int[]{R.id.menu}, View.VISIBLE, new Runnable() {
            public void run() {
                callback.onRepeatGameEnd();
            }
        });
    }

    /**
     * ids needs at least one entry: only the last view's animation gets the listener, and since
     * all share one duration and start together, its end stands for all of them.
     */
    private void fade(final int[] ids, final int visibility, final Runnable end) {
        final View loading = activity.findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);
        boolean in = visibility == View.VISIBLE;
        for (int i = 0; i < ids.length; i++) {
            AlphaAnimation anim = new AlphaAnimation(in ? 0f : 1f, in ? 1f : 0f);
            anim.setDuration(300);
            if (i == ids.length - 1) anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    for (int id : ids) activity.findViewById(id).setVisibility(visibility);
                    loading.setVisibility(View.GONE);
                    end.run();
                }
            });
            View v = activity.findViewById(ids[i]);
            // Each view is made visible first so that a fade-out can be seen; the listener sets
            // the final visibility only after the last animation ends.
            v.setVisibility(View.VISIBLE);
            v.startAnimation(anim);
        }
    }
}
