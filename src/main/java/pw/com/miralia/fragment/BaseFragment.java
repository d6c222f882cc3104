/*
 * Base for the app's fragments. onCreateView inflates the subclass's getLayoutID into root, and
 * onActivityCreated then calls initialize, so subclasses can find their views through root there.
 */
package pw.com.miralia.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pw.com.miralia.listener.HomeListener;

/**
 * Parent fragment
 */

public abstract class BaseFragment extends Fragment {

     public View root;
    public HomeListener homeListener;


    public void setHomeListener(HomeListener homeListener) {
        this.homeListener = homeListener;
    }

    /**
     * get Home Listener instance
     */
    public HomeListener getHomeListener() {
        // Falls back to the host activity when no listener was set. The cast throws
        // ClassCastException if that activity does not implement HomeListener.
        return homeListener != null ? homeListener : (HomeListener) getActivity();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(getLayoutID(), container, false);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initialize();
    }

    /**
     * Get layout id
     */
    abstract int getLayoutID();

    /**
     * Initialize xml for fragment
     */
    abstract void initialize();


}
