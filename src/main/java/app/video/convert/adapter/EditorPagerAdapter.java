/*
 * Feeds a FragmentPagerAdapter from one title array: getCount and getPageTitle both read it, and
 * getItem makes a new blank Fragment for any position.
 */
package app.video.convert.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The editor's three pages: cut, GIF and music. The pager is hidden (the tabs drive the editor),
 * so each page is an empty Fragment.
 */
public class EditorPagerAdapter extends FragmentPagerAdapter {

    // The constructor gets no Context, so the titles cannot come from string resources.
    private static final String[] TITLES = {"Cut", "GIF", "Music"};

    public EditorPagerAdapter(FragmentManager fragmentManager) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the selected page's fragment reaches
        // the resumed state.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        return new Fragment();
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0..2 throws ArrayIndexOutOfBoundsException.
        return TITLES[position];
    }
}
