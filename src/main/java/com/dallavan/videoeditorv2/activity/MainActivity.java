/*
 * Hosts the app's fragment screens and mirrors a background convert in a modal progress dialog. A
 * receiver registered in onCreate opens the dialog and a fresh progressHandler on
 * "action_convert_started", and on "acction_convert_stopped" shows ExportFragment when a file was
 * made, closes the dialog and, on success, shows an interstitial. Progress reaches the dialog
 * through the static handler as messages whose what is 1 and whose obj is an Integer percent. If
 * ConvertService is already running at creation, the dialog and handler are rebuilt at once. Back
 * on Home goes through an exit ad dialog.
 */
package com.dallavan.videoeditorv2.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import amazigh.lockscreen.zipper.R;

import app.video.convert.EditorFragment;
import app.video.convert.ExportFragment;
import app.video.convert.HomeFragment;
import app.video.convert.PreviewFragment;
import app.video.util.Logger;
import app.video.util.MusicRepository;

import com.dallavan.core.AdManager;
import com.dallavan.core.AppServices;
import com.dallavan.core.BannerAdBuilder;
import com.dallavan.core.NativeAdDialog;
import com.dallavan.videoeditorv2.service.ConvertService;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class MainActivity extends AbsActivity {
    /**
     * Serves as the message what-code for progress, the argument given to showProgressDialog and
     * the value written to convertCancelled on cancel.
     */
    private static final int DEFAULT_PROGRESS_ARG = 1;
    private static final int DEFAULT_STATE_ARG = 2;
    /**
     * Static and public so code outside this activity can post progress. It is replaced each time
     * a convert starts or is resumed, and cleared in onDestroy.
     */
    public static Handler progressHandler;
    /**
     * True between onStop and onResume; showInterstitial shows nothing while it is set.
     */
    private boolean stopped = false;
    private TextView progressText, percentText;
    private MaterialProgressBar progressBar;
    private AlertDialog progressDialog;
    /**
     * This class sets it to 1 when the user taps cancel and never sets it back to 0.
     */
    public static int convertCancelled = 0;
    private AlertDialog.Builder dialogBuilder;
    private FrameLayout adBannerContainer;
    private NativeAdDialog exitAdDialog;
    private BroadcastReceiver convertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "action_convert_started":
                        showProgressDialog(DEFAULT_PROGRESS_ARG);
                        createProgressHandler();
                        break;
                    case "acction_convert_stopped":
                        // A missing extra counts as failure, so no export screen and no ad.
                        boolean isSuccess = intent.getBooleanExtra("extra_is_success_create_file", false);
                        if (isSuccess) {
                            try {
                                Bundle bundle = new Bundle();
                                // The studio-tab extra is passed on under the key open_fragment,
                                // defaulting to 0.
                                bundle.putInt("open_fragment", intent.getIntExtra("extra_open_tab_studio", 0));
                                showFragment(ExportFragment.newInstance(bundle));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs even if opening ExportFragment threw, so the progress dialog is
                        // always closed.
                        onConvertFinished(isSuccess);
                        break;
                }
            }
        }
    };

    /**
     * Every call inflates a new dialog and rebinds progressText, percentText and progressBar,
     * which the handler writes to.
     */
    private void showProgressDialog(int arg) {
        View layoutDialog = getLayoutInflater().inflate(R.layout.dialog_progress, null);
        layoutDialog.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            // Cancel asks the service to stop and closes the dialog at once instead of waiting for
            // the stopped broadcast.
            convertCancelled = DEFAULT_PROGRESS_ARG;
            startService(new Intent(this, ConvertService.class)
                    .setAction("action_stop_convert")
                    .putExtra("extra_stop_convert", true));
            progressDialog.dismiss();
        });
        progressText = layoutDialog.findViewById(R.id.tv_progress);
        percentText = layoutDialog.findViewById(R.id.tv_percent);
        progressBar = layoutDialog.findViewById(R.id.progressBar2);
        ((TextView) layoutDialog.findViewById(R.id.tv_saving)).setText(getString(R.string.progress_dialog_saving));
        dialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        dialogBuilder.setView(layoutDialog);
        progressDialog = dialogBuilder.create();
        // Not cancelable, so back and outside taps leave it open; only the cancel button or the
        // stopped broadcast close it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void registerConvertReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_convert_started");
        intentFilter.addAction("acction_convert_stopped");
        // Not exported, so only broadcasts sent from inside this app reach the receiver.
        ContextCompat.registerReceiver(this, convertReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initAds() {
        adBannerContainer = findViewById(R.id.fl_ad_banner);
        BannerAdBuilder.create(this, findViewById(R.id.fl_ad_banner))
                .setAdUnitId(getString(R.string.admod_banner_id))
                .show();
    }

    private void buildExitDialog() {
        AdManager.show();
        // finish is the dialog's callback, which is how back on Home finally leaves the activity.
        exitAdDialog = new NativeAdDialog.Builder(this, getString(R.string.admod_native_id), this::finish)
                .setCancelable(false).setShowCloseButton(false).setLayout(R.layout.dialog_exit_app).build();
    }

    private void resumeProgressIfConverting() {
        // Re-attaches the progress UI when the activity is recreated while a convert is still
        // running.
        if (MusicRepository.isServiceRunning(ConvertService.class, this)) {
            showProgressDialog(DEFAULT_PROGRESS_ARG);
            createProgressHandler();
        }
    }

    @SuppressLint("HandlerLeak")
    private void createProgressHandler() {
        // Each call replaces the static handler, so posts sent through the field go only to the
        // newest one.
        progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Other what-codes are dropped, and updates apply only while the dialog is
                // showing. For obj 42 the texts read "42%" and "42/100" and the bar moves to 42;
                // obj must be an Integer, or the cast at setProgress throws after both texts are
                // set.
                if (msg.what == DEFAULT_PROGRESS_ARG) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        if (percentText != null) {
                            percentText.setText(msg.obj + "%");
                        }
                        if (progressText != null) {
                            progressText.setText(msg.obj + "/100");
                        }
                        if (progressBar != null) {
                            progressBar.setProgress((Integer) msg.obj);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log(" 1111111 request code ringtone " + requestCode + "___" + resultCode);
        switch (requestCode) {
            // Results with request code 323 are forwarded as an
            // allow_request_permission_write_setting broadcast; any other code only reaches super.
            case 323:
                sendBroadcast(new Intent("allow_request_permission_write_setting"));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The overlay container view_container1 is checked first; an EditorFragment or
        // PreviewFragment there consumes back with a single pop.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.view_container1);
        if (f != null) {
            if (f instanceof EditorFragment) {
                getSupportFragmentManager().popBackStack();
                return;
            }
            if (f instanceof PreviewFragment) {
                getSupportFragmentManager().popBackStack();
                return;
            }
        }

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.view_container);
        if (fragment instanceof HomeFragment) {
            // On Home, back neither pops nor finishes here: it shows the exit dialog, whose
            // callback leaves.
            if (!exitAdDialog.isShowing()) {
                exitAdDialog.show();
            }
        } else if (fragment instanceof ExportFragment) {
            // popBackStack is asynchronous, so the count does not shrink during the loop: with 3
            // entries, 3 pops are queued before Home is shown.
            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                getSupportFragmentManager().popBackStack();
            }
            showFragment(HomeFragment.newInstance());
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before anything else so onBackPressed can call exitAdDialog without a null check.
        buildExitDialog();
        initAds();
        // Home is added only on a fresh start; after recreation the fragment manager restores the
        // previous screens.
        if (savedInstanceState == null) {
            Logger.log("aaaaaaaaaaaaaaa2222222222222222221");
            showFragment(HomeFragment.newInstance());
        }
        resumeProgressIfConverting();
        registerConvertReceiver();
        Logger.log("xxx " + MusicRepository.format(", 420x425 ffffffffffffffff      , 324x24"));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onDestroy() {
        AppServices.getInstance().release();
        try {
            // Unregistering a receiver that is not registered throws, so the failure is caught and
            // destruction carries on.
            unregisterReceiver(convertReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AdManager.destroy();
        // Clearing the static field stops it from keeping this destroyed activity's views
        // reachable.
        progressHandler = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;
    }

    @Override
    protected void onStop() {
        stopped = true;
        super.onStop();
    }

    /**
     * Dismissed and nulled inside try so a dialog whose window is already gone cannot break the
     * rest of the method.
     */
    private void onConvertFinished(boolean isSuccess) {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isSuccess) {
            return;
        }
        showInterstitial(true);
    }

    /**
     * With now true an ad is shown whenever the activity isn't stopped; otherwise only when the
     * current millisecond count is even, for example 1000 shows one and 1001 skips.
     */
    public void showInterstitial(boolean now) {
        if (stopped) return;
        if (now) {
            AdManager.show();
        } else {
            if (System.currentTimeMillis() % 2 == 0) {
                AdManager.show();
            }
        }
    }
}
