/*
 * Hosts the training screen as two swipeable tabs: videos first, documents second. initialize
 * builds the child fragments, gives them to HomeAdapter through the child fragment manager, and
 * links the TabLayout so tabs and pages stay in step.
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

public class TrainingFragment extends BaseFragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private HomeAdapter homeAdapter;

    public static TrainingFragment newInstance(String title, HomeListener homeListener) {
        TrainingFragment trainingFragment = new TrainingFragment();
        trainingFragment.setHomeListener(homeListener);
        Bundle args = new Bundle();
        args.putString("title", title);
        trainingFragment.setArguments(args);
        return trainingFragment;
    }


    @Override
    int getLayoutID() {
        return R.layout.fragment_training;
    }


    @Override
    void initialize() {

        viewPager = (ViewPager) root.findViewById(R.id.viewpager);
        // Uses the child fragment manager because the pages are nested inside this fragment, so
        // their lifecycle follows it.
        homeAdapter = new HomeAdapter(getChildFragmentManager(), getTrainingFragment());
        viewPager.setAdapter(homeAdapter);
        tabLayout = (TabLayout) root.findViewById(R.id.tabs);
        // Must come after setAdapter, because the tabs are created from the pager's adapter. The
        // tab labels come from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);

    }

    /**
     * List order sets tab order: Videos at index 0, Documents at index 1. Both pages get this
     * fragment's HomeListener.
     */
    private ArrayList<Fragment> getTrainingFragment() {
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(TrainingVideoFragment.newInstance("Videos", getHomeListener()));
        fragments.add(TrainingDocumentFragment.newInstance("Documents", getHomeListener()));
        return fragments;
    }

}
