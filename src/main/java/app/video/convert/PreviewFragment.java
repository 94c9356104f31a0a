package app.video.convert;

import amazigh.lockscreen.zipper.R;

/**
 * Only its type is used: MainActivity.onBackPressed pops it from view_container1.
 */
public class PreviewFragment extends BaseFragment {

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_empty;
    }
}
