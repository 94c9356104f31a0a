/*
 * Runs the home screen. onViewReady wires each home button to a screen placed into containerId and
 * starts a request for native ads, which are stored in AppServices. Each button navigation except
 * more-apps, plus the toolbar's ads and settings items, also calls MainActivity.showInterstitial,
 * so the host activity must be a MainActivity. The MODE_ codes reach SpeedFragment as an int
 * stored under the "actrion" key.
 */
package app.video.convert;

import amazigh.lockscreen.zipper.R;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dallavan.core.AdEventListener;
import com.dallavan.core.AppServices;
import com.dallavan.core.BannerAdBuilder;
import com.dallavan.core.DialogUtils;
import com.dallavan.videoeditorv2.activity.MainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

public class HomeFragment extends BaseFragment {

    private ImageView logoImage;
    /**
     * Mode codes passed to openMode and stored in the argument bundle under "actrion". MODE_MERGER
     * is private, and the merger button goes through openMerger instead.
     */
    public static final int MODE_VIDEO_EDITOR = 0;
    public static final int MODE_SPEED = 1;
    public static final int MODE_MP3_CONVERT = 2;
    private static final int MODE_MERGER = 3;
    private FrameLayout adContainer;
    private int nativeAdCount = 0;
    private AdEventListener interstitialAd;

    private void showInfoDialog() {
        DialogUtils.showInfo(getFragmentManager());
    }

    public static HomeFragment newInstance() {

        Bundle args = new Bundle();

        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces the home screen with the video chooser rather than adding over it. It then asks the
     * activity for an interstitial with the always-show flag.
     */
    private void openMerger() {
        replaceFragment(VideoChooserFragment.newInstance(), containerId);
        ((MainActivity) getActivity()).showInterstitial(true);
    }


    private void setupHomeButtons() {
        findView(R.id.iv_video_editor).setOnClickListener(v -> {
            openMode(MODE_VIDEO_EDITOR);
        });
        // My studio swaps in the export screen through openFragment, which replaces the home
        // screen.
        findView(R.id.iv_my_studio).setOnClickListener(v -> {
            openFragment(ExportFragment.newInstance(), MODE_VIDEO_EDITOR, true);
        });
        findView(R.id.iv_speed).setOnClickListener(v -> {
            openMode(MODE_SPEED);
        });
        findView(R.id.iv_merger).setOnClickListener(v -> {
            openMerger();
        });
        findView(R.id.iv_more_app).setOnClickListener(v -> {
            DialogUtils.openMoreApps(requireContext(), "Example+Developer");
        });
        findView(R.id.iv_mp3_convert).setOnClickListener(v -> {
            openMode(MODE_MP3_CONVERT);
        });
    }

    private void loadBannerAd() {

        final FrameLayout adContainer = findView(R.id.fl_ad_banner);
        BannerAdBuilder.create(getActivity(), adContainer)
                .setAdUnitId(getString(R.string.admod_banner_id))
                .show();
    }

    private void loadNativeAd() {
        // Requests a batch of native ads with the native unit id from resources.
        AdLoader.Builder builder = new AdLoader.Builder(requireContext(), getString(R.string.admod_native_id));

        // Each ad that arrives is handed to AppServices and counted in nativeAdCount.
        builder.forUnifiedNativeAd(nativeAd -> {
            AppServices.getInstance().addNativeAd(nativeAd);
            nativeAdCount++;
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // On failure the counter is set straight to 3, the number requested in loadAds, as
                // if the whole batch had arrived.
                nativeAdCount = 3;
            }
        })
                .build()
                .loadAds(new AdRequest.Builder().build(), 3);

    }

    @Override
    public void setupToolbar() {
        // The base toolbar setup runs first, then the title and menu_home items are added. The
        // click listeners are found by view id on the toolbar, so the menu must be inflated before
        // them.
        super.setupToolbar();
        getToolbar().setTitle(R.string.video_editor);
        getToolbar().inflateMenu(R.menu.menu_home);
        getToolbar().findViewById(R.id.item_ads).setOnClickListener((v) -> {
            ((MainActivity) getActivity()).showInterstitial(true);
        });
        getToolbar().findViewById(R.id.item_setting).setOnClickListener((v) -> {
            replaceFragment(SettingsFragment.newInstance(), containerId);
            ((MainActivity) getActivity()).showInterstitial(true);
        });
    }

    @Override
    public void onViewReady() {
        setupHomeButtons();
        loadNativeAd();
    }


    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_home;
    }

    private void openMode(int action) {
        openActionFragment(action, true);
    }

    public void showInterstitial(boolean isNotSecond) {
        // With isNotSecond true, the ad shows whenever one is held. With false, it shows only when
        // the current millisecond count is even, which is roughly every other call.
        if (isNotSecond) {
            if (interstitialAd != null) {
                interstitialAd.show();
            }
        } else if (System.currentTimeMillis() % 2 == 0) {
            if (interstitialAd != null) {
                interstitialAd.show();
            }
        }
    }

    private void openFragment(BaseFragment fragment, int action, boolean isNotSecond) {
        // Replaces the home screen with the given fragment and asks the activity for an
        // interstitial with the always-show flag.
        replaceFragment(fragment, containerId);
        ((MainActivity) getActivity()).showInterstitial(true);
    }

    private void openActionFragment(int mode, boolean isFirst) {
        // Adds SpeedFragment over the home screen instead of replacing it, so home stays
        // underneath. The mode goes in under the key "actrion", and whatever reads it must use
        // that exact spelling.
        Bundle data = new Bundle();
        data.putInt("actrion", mode);
        addFragment(SpeedFragment.newInstance(data), containerId);
        ((MainActivity) getActivity()).showInterstitial(isFirst);
    }

}
