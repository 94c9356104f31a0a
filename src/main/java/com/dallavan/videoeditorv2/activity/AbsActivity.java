/*
 * Base activity that sets the layout its subclass names, asks for external storage read and write
 * access at creation, starts ad loading and swaps fragments into view_container. onCreate creates
 * the AdHelper before initAds uses it, so that order must hold. If any storage permission is
 * refused, a confirm dialog is shown whose listener finishes the activity; a later result carrying
 * STORAGE_PERMISSION_REQUEST_CODE runs the permission request again.
 */
package com.dallavan.videoeditorv2.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import amazigh.lockscreen.zipper.R;

import videoeditor.ads.core.api.AdCallback;
import videoeditor.ads.core.api.AdHelper;
import videoeditor.ads.core.api.exception.AdLoadException;
import app.video.convert.BaseFragment;

import com.dallavan.core.DialogUtils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public abstract class AbsActivity extends AppCompatActivity {
    /**
     * Null until onCreate assigns it, so initAds must not run earlier.
     */
    private AdHelper adHelper;
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 231;

    private void requestStoragePermissions() {
        MultiplePermissionsListener multiplePermissionsListener = new MultiplePermissionsListener() {

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continuing lets the system prompt appear instead of leaving the request paused
                // on the rationale step.
                token.continuePermissionRequest();
            }

            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // A single denied permission is enough to bring up the exit dialog; partial grants
                // are not handled separately.
                if (!report.areAllPermissionsGranted()) {
                    showExitDialog();
                }
            }
        };

        Dexter.withActivity(this)
                .withPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
                .withListener(multiplePermissionsListener).check();
    }

    private void initAds() {
        try {
            // Each load sits in its own try, so a failure of the first still lets the second run.
            adHelper.loadAd(new AdCallback() {
                @Override
                public void onAdClosed() {

                }
            });
        } catch (AdLoadException e) {
            e.printStackTrace();
        }
        try {
            adHelper.loadAd(new AdCallback() {
            });
        } catch (AdLoadException e) {
            e.printStackTrace();
        }
    }

    private void showExitDialog() {
        // The listener passed here finishes this activity when the dialog invokes it.
        DialogUtils.showConfirmDialog(this, STORAGE_PERMISSION_REQUEST_CODE, (dialogInterface, i) -> finish());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only this code re-runs the permission request; every other result only reaches
            // super.
            case STORAGE_PERMISSION_REQUEST_CODE:
                requestStoragePermissions();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initAds below, which calls loadAd on it.
        adHelper = AdHelper.create(this);
        setContentView(getLayoutId());
        requestStoragePermissions();
        initAds();
    }

    public void showFragment(BaseFragment fragment) {
        try {
            // commit throws IllegalStateException once state is saved, so the catch repeats the
            // same transaction with commitAllowingStateLoss.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.view_container, fragment)
                    .addToBackStack(null)
                    .commit();
        } catch (Exception e) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.view_container, fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
            e.printStackTrace();
        }
    }

    /**
     * The layout returned must contain R.id.view_container, or showFragment has nowhere to put
     * fragments.
     */
    public abstract int getLayoutId();
}
