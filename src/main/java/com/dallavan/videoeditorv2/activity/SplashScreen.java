/*
 * Launch screen that gates entry on storage permissions and then waits for an interstitial load
 * attempt before opening MainActivity. Once both permissions are granted, an interstitial is
 * requested, and whichever of load or failure arrives first opens MainActivity, guarded by
 * waitingForAd so that happens only once. If any permission is refused, a dialog offers app
 * settings or cancel, and cancel finishes; returning from settings restarts the permission check.
 */
package com.dallavan.videoeditorv2.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import amazigh.lockscreen.zipper.R;

import app.video.util.Logger;

import com.dallavan.core.AdManager;
import com.dallavan.core.InterstitialAdLoader;
import com.google.android.gms.ads.InterstitialAd;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class SplashScreen extends AppCompatActivity {

    /**
     * Marks the app settings screen so its result triggers a fresh permission check whatever the
     * resultCode.
     */
    private static final int SETTINGS_REQUEST_CODE = 123;
    /**
     * Latch that lets only the first ad callback open MainActivity, even if both load and failure
     * fire.
     */
    private boolean waitingForAd = true;
    private InterstitialAd interstitialAd;

    private void requestStoragePermissions() {
        MultiplePermissionsListener multiplePermissionsListener = new MultiplePermissionsListener() {

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continuing lets the system prompt proceed instead of leaving the request paused
                // on the rationale step.
                token.continuePermissionRequest();
            }

            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // The ad load starts only after both permissions are granted; any refusal goes to
                // the settings dialog.
                if (report.areAllPermissionsGranted()) {
                    loadFullScreenAd();
                } else {
                    showPermissionRationale();
                }
            }
        };

        Dexter.withActivity(this)
                .withPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
                .withListener(multiplePermissionsListener).check();
    }

    private void loadFullScreenAd() {
        AdManager.loadInterstitial(this, getString(R.string.admod_full_id), new InterstitialAdLoader.AdEventListenerImpl() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.log("xxx onLoaded");
                // A failed load also proceeds, so the splash never waits on a missing ad.
                if (waitingForAd) {
                    waitingForAd = false;
                    openMainActivity();
                }
            }

            @Override
            public void onAdLoaded() {
                Logger.log("xxx onLoaded");
                if (waitingForAd) {
                    waitingForAd = false;
                    openMainActivity();
                }
            }

            @Override
            public void onAdClosed() {

            }
        });
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI opens this app's own details page, where permissions can be granted by
        // hand.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
    }

    private void showPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.msg_need_permission));
        builder.setMessage(getString(R.string.msg_need_write_setting_permission));
        builder.setPositiveButton(getString(R.string.goto_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                openAppSettings();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Cancelling leaves the app without ever opening MainActivity.
                finish();
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SETTINGS_REQUEST_CODE:
                // Re-checks on return; if permissions are still refused, the rationale dialog
                // appears again.
                requestStoragePermissions();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Nothing else starts here; the rest of the flow runs from the permission callback.
        requestStoragePermissions();
    }

    protected void openMainActivity() {
        Intent mainIntent = new Intent(SplashScreen.this, MainActivity.class);
        startActivity(mainIntent);
        // Finishing removes the splash, so back from MainActivity does not return to it.
        finish();
    }
}
