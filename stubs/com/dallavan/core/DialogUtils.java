// Stand-in for the maker's core module DialogUtils: the permission, info and "more apps" helpers.
package com.dallavan.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import amazigh.lockscreen.zipper.R;

public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * Explains that the storage permission is needed. "Go to settings" opens this app's details
     * page with startActivityForResult(requestCode); "Cancel" runs onCancel.
     */
    public static void showConfirmDialog(Activity activity, int requestCode, DialogInterface.OnClickListener onCancel) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_title)
                .setMessage(R.string.permission_message)
                .setCancelable(false)
                .setPositiveButton(R.string.goto_settings, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivityForResult(intent, requestCode);
                })
                .setNegativeButton(android.R.string.cancel, onCancel)
                .show();
    }

    /**
     * Shows what the app does.
     */
    public static void showInfo(FragmentManager fragmentManager) {
        new InfoDialog().show(fragmentManager, "info_dialog");
    }

    /**
     * Opens the store page listing the developer's apps.
     */
    public static void openMoreApps(Context context, String developer) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + developer));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The info dialog (a DialogFragment, so it survives rotation).
     */
    public static class InfoDialog extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.info_title)
                    .setMessage(R.string.info_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
