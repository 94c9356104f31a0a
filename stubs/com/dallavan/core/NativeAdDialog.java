// Stand-in for the maker's ads module NativeAdDialog: a plain dialog of the given layout, no ad in it.
package com.dallavan.core;

import android.app.Activity;

import androidx.appcompat.app.AppCompatDialog;

import amazigh.lockscreen.zipper.R;

/**
 * Shows the given layout (see dialog_exit_app): its tv_exit button closes the dialog and runs the
 * exit Runnable, its tv_stay button only closes it. No native ad is ever loaded into it.
 */
public class NativeAdDialog extends AppCompatDialog {

    private NativeAdDialog(Activity activity, int layoutRes, boolean cancelable, Runnable onExit) {
        super(activity);
        setContentView(layoutRes);
        setCancelable(cancelable);
        findViewById(R.id.tv_exit).setOnClickListener(v -> {
            dismiss();
            onExit.run();
        });
        findViewById(R.id.tv_stay).setOnClickListener(v -> dismiss());
    }

    public static class Builder {
        private final Activity activity;
        private final Runnable onExit;
        private boolean cancelable = true;
        private int layoutRes = R.layout.dialog_exit_app;

        /**
         * adUnitId names the native ad that would fill the dialog; none loads.
         */
        public Builder(Activity activity, String adUnitId, Runnable onExit) {
            this.activity = activity;
            this.onExit = onExit;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * The close button belongs to the ad, which never loads, so there is none to show or hide.
         */
        public Builder setShowCloseButton(boolean showCloseButton) {
            return this;
        }

        public Builder setLayout(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public NativeAdDialog build() {
            return new NativeAdDialog(activity, layoutRes, cancelable, onExit);
        }
    }
}
