/*
 * A tab page made by newInstance, which puts the title under "title", the key HomeAdapter reads
 * for the tab label. Because initialize is empty, the page shows only its layout.
 */
package pw.com.miralia.fragment;

import android.os.Bundle;

import pw.com.miralia.R;
import pw.com.miralia.listener.HomeListener;

/**
 * The Operations tab of My Business; it has no content yet.
 */
public class OperationsFragment extends BaseFragment {

    public static OperationsFragment newInstance(String title, HomeListener homeListener) {
        OperationsFragment fragment = new OperationsFragment();
        fragment.setHomeListener(homeListener);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    int getLayoutID() {
        return R.layout.fragment_operations;
    }

    @Override
    void initialize() {
    }
}
