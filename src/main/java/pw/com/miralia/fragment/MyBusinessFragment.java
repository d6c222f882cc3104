/*
 * Shows a tab bar over a ViewPager whose pages are the Training, Marketing and Operations
 * fragments, each built with this fragment's HomeListener. initialize creates the pager adapter
 * from getHomeFragment through the child fragment manager, then binds the tabs to the pager.
 * onViewCreated sets the action bar title from the "title" argument.
 */
package pw.com.miralia.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

import pw.com.miralia.R;
import pw.com.miralia.adapter.HomeAdapter;
import pw.com.miralia.listener.HomeListener;

/**
 * Fragment for my business
 * Shown the Tabbed View Pager with Training,Marketing,Operations
 */
public class MyBusinessFragment extends BaseFragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private HomeAdapter homeAdapter;


    /**
     * To attach the data
     *
     * @param title Title of the fragment
     */
    public static MyBusinessFragment newInstance(String title, HomeListener homeListener) {
        MyBusinessFragment mContentFragment = new MyBusinessFragment();
        mContentFragment.setHomeListener(homeListener);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        mContentFragment.setArguments(bundle);
        return mContentFragment;
    }

    @Override
    int getLayoutID() {
        return R.layout.fragment_my_business;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments are set in newInstance, so the title set here is the one passed in there.
        getHomeListener().setTitle(getArguments().getString("title"));
    }

    @Override
    public void initialize() {
        viewPager = (ViewPager) root.findViewById(R.id.viewpager);
        // The child fragment manager makes this fragment, not the activity, the owner of the
        // nested tab fragments.
        homeAdapter = new HomeAdapter(getChildFragmentManager(), getHomeFragment());
        viewPager.setAdapter(homeAdapter);

        tabLayout = (TabLayout) root.findViewById(R.id.tabs);
        // The tabs are built from the adapter already set on the pager, and selecting a tab
        // switches the page.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Get the Training, Marketing and Operations tab fragments
     */
    private ArrayList<Fragment> getHomeFragment() {
        ArrayList<Fragment> fragments = new ArrayList<>();
        // The order of these calls is the tab order, and each page gets its title from the string
        // passed here.
        fragments.add(TrainingFragment.newInstance("Training", getHomeListener()));
        fragments.add(MarketingFragment.newInstance("Marketing", getHomeListener()));
        fragments.add(OperationsFragment.newInstance("Operations", getHomeListener()));
        return fragments;
    }

}
