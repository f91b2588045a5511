package com.cc.ccdtdiagapp.utilities.others;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Small UI helpers: a plain message dialog, and the animations of the floating action button
 * menus (a main button that turns and mini buttons that slide in and out).
 */
public final class Dialog {

    private static final int FAB_ANIMATION_MS = 200;

    private Dialog() {
    }

    /**
     * Shows message with a single OK button that closes it.
     */
    public static void createMessageDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Hides a mini button, moved down by its own height, ready for showIn.
     */
    public static void init(FloatingActionButton fab) {
        fab.setVisibility(View.GONE);
        fab.setTranslationY(fab.getHeight());
        fab.setAlpha(0f);
    }

    /**
     * Turns the main button by 135 degrees when rotate is true, back to 0 otherwise, and returns
     * rotate as the new state.
     */
    public static boolean rotateFab(FloatingActionButton fab, boolean rotate) {
        fab.animate().setDuration(FAB_ANIMATION_MS).rotation(rotate ? 135f : 0f).start();
        return rotate;
    }

    /**
     * Slides a mini button up into place while fading it in.
     */
    public static void showIn(FloatingActionButton fab) {
        fab.setVisibility(View.VISIBLE);
        fab.setAlpha(0f);
        fab.setTranslationY(fab.getHeight());
        // The animator keeps its listener between runs, so showOut's hiding listener is dropped.
        fab.animate().setDuration(FAB_ANIMATION_MS).translationY(0f).alpha(1f).setListener(null).start();
    }

    /**
     * Slides a mini button down while fading it out, then hides it.
     */
    public static void showOut(FloatingActionButton fab) {
        fab.setVisibility(View.VISIBLE);
        fab.setAlpha(1f);
        fab.setTranslationY(0f);
        fab.animate().setDuration(FAB_ANIMATION_MS).translationY(fab.getHeight()).alpha(0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        fab.setVisibility(View.GONE);
                    }
                }).start();
    }
}
