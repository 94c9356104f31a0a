/*
 * Hides the play button at the end of one fade-out unless the fade was cancelled. onAnimationEnd
 * also fires after a cancel, so the flag set in onAnimationCancel is what stops a cancelled fade
 * from hiding anything.
 */
package app.video.convert;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.fragment.app.Fragment;

import amazigh.lockscreen.zipper.R;

/**
 * Set on the play button's fade-out: when the fade ends the button (R.id.iv_play of the fragment's
 * view) becomes INVISIBLE, so it takes no taps. A cancelled fade hides nothing; the fragments'
 * showControls makes the button VISIBLE again.
 */
public class PlayButtonHideListener extends AnimatorListenerAdapter {

    private final Fragment fragment;
    /**
     * Never reset, so once cancelled this instance hides nothing; each fade needs a fresh
     * listener.
     */
    private boolean cancelled;

    public PlayButtonHideListener(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        cancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        View root = fragment.getView();
        // getView is null once the fragment's view is destroyed, for example when the fade ends
        // after leaving the screen.
        if (cancelled || root == null) {
            return;
        }
        View playButton = root.findViewById(R.id.iv_play);
        if (playButton != null) {
            playButton.setVisibility(View.INVISIBLE);
        }
    }
}
