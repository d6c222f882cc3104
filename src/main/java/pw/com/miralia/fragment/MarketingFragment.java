/*
 * Shows a tab strip over a ViewPager with two child pages, marketing videos first and marketing
 * images second. initialize, which BaseFragment calls after the layout is inflated, builds the
 * pager adapter from these child fragments and links the TabLayout to the pager. Both children
 * receive the HomeListener this fragment resolves.
 */
package pw.com.miralia.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import pw.com.miralia.R;
import pw.com.miralia.adapter.HomeAdapter;
import pw.com.miralia.listener.HomeListener;

/**
 * Fragment to show list of videos and images on Marketing tab
 */

public class MarketingFragment extends BaseFragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private HomeAdapter homeAdapter;

    /**
     * The title travels in the arguments Bundle, while the listener is only a field on this
     * instance.
     */
    public static MarketingFragment newInstance(String title, HomeListener homeListener) {
        MarketingFragment fragment = new MarketingFragment();
        fragment.setHomeListener(homeListener);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    int getLayoutID() {
        return R.layout.fragment_marketing;
    }

    @Override
    void initialize() {
        setTabLayout();
    }

    /**
     * Set up tabs and viewpager with adapter
     */
    private void setTabLayout() {
        viewPager = (ViewPager) root.findViewById(R.id.viewpager);
        // Uses the child fragment manager because the pages live inside this fragment. The order
        // of the list decides the order of the pages.
        homeAdapter = new HomeAdapter(getChildFragmentManager(), getMarketingFragment());
        viewPager.setAdapter(homeAdapter);
        tabLayout = (TabLayout) root.findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page and keeps tab selection and swiping
        // in step.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Return the instances of MarketingVideosFragment and MarketingImagesFragment
     */
    private ArrayList<Fragment> getMarketingFragment() {
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(MarketingVideosFragment.newInstance("Videos", getHomeListener()));
        fragments.add(MarketingImagesFragment.newInstance("Images", getHomeListener()));
        return fragments;
    }
}
