/*
 * Serves the given fragments to a ViewPager, one page each, in list order. The list is kept by
 * reference, not copied. getPageTitle needs every fragment to carry arguments, as the newInstance
 * factories set them.
 */
package pw.com.miralia.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages the tab fragments; each page's title is the "title" the fragment was made with.
 */
public class HomeAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public HomeAdapter(FragmentManager manager, List<Fragment> fragments) {
        super(manager);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).getArguments().getString("title");
    }
}
