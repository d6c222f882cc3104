/*
 * Presents five rows, for profile, ideas, store, business and logout, all handled by a single
 * click listener. Tapping one of the first four marks the matching navigation item as selected
 * through HomeListener. It then asks HomeListener to show a new instance of the matching fragment,
 * tagged with that fragment's simple class name. The logout row only calls HomeListener.logout,
 * and onViewCreated sets the action bar title from the "title" argument.
 */
package pw.com.miralia.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;

import pw.com.miralia.R;
import pw.com.miralia.listener.HomeListener;

/**
 * Fragment with my home view. Contains Linear Layout to show my Profile, Ideas,Store,Business and Logout option
 *
 */
public class MyHomeFragment extends BaseFragment implements View.OnClickListener{

    private LinearLayout layoutProfile;
    private LinearLayout layoutIdea;
    private LinearLayout layoutStore;
    private LinearLayout layoutBusiness;
    private LinearLayout layoutLogout;

    public static MyHomeFragment newInstance(String title, HomeListener homeListener) {
        MyHomeFragment mContentFragment = new MyHomeFragment();
        mContentFragment.setHomeListener(homeListener);
        Bundle bundle = new Bundle();
        // The title stored here under "title" is read back in onViewCreated.
        bundle.putString("title", title);
        mContentFragment.setArguments(bundle);
        return mContentFragment;
    }

    @Override
    int getLayoutID() {
        return R.layout.fragment_my_home;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is passed to the host through HomeListener rather than set on a local view.
        getHomeListener().setTitle(getArguments().getString("title"));
    }

    @Override
    public void initialize() {

        layoutProfile = (LinearLayout) root.findViewById(R.id.layout_profile);
        layoutIdea = (LinearLayout) root.findViewById(R.id.layout_idea);
        layoutStore = (LinearLayout) root.findViewById(R.id.layout_store);
        layoutBusiness = (LinearLayout) root.findViewById(R.id.layout_business);
        layoutLogout = (LinearLayout) root.findViewById(R.id.layout_logout);

        // All five rows share this fragment as their listener and are told apart by view id in
        // onClick.
        layoutProfile.setOnClickListener(this);
        layoutIdea.setOnClickListener(this);
        layoutStore.setOnClickListener(this);
        layoutBusiness.setOnClickListener(this);
        layoutLogout.setOnClickListener(this);
    }

    @Override
    /**
     * On click of a layout it loads the required fragment or logs out
     */
    public void onClick(View v) {
        // A view with any other id matches no case, and nothing happens.
        switch (v.getId()) {

            // Each navigation branch builds its fragment with the same HomeListener and a title
            // from string resources, and uses the class's simple name as the tag.
            case R.id.layout_profile:
                getHomeListener().setSelected(R.id.mp_profile);
                getHomeListener().changeFragmentBack(MyProfileFragment.newInstance(getString(R.string.my_profile), getHomeListener()), MyProfileFragment.class.getSimpleName());
                break;
            case R.id.layout_idea:
                getHomeListener().setSelected(R.id.my_ideas);
                getHomeListener().changeFragmentBack(MyIdeasFragment.newInstance(getString(R.string.my_ideas), getHomeListener()), MyIdeasFragment.class.getSimpleName());
                break;
            case R.id.layout_store:
                getHomeListener().setSelected(R.id.my_store);
                getHomeListener().changeFragmentBack(MyStoreFragment.newInstance(getString(R.string.my_store), getHomeListener()), MyStoreFragment.class.getSimpleName());
                break;
            case R.id.layout_business:
                getHomeListener().setSelected(R.id.my_business);
                getHomeListener().changeFragmentBack(MyBusinessFragment.newInstance(getString(R.string.my_business), getHomeListener()), MyBusinessFragment.class.getSimpleName());
                break;
            case R.id.layout_logout:
                // Logout performs no fragment change here; it is handled entirely by HomeListener.
                getHomeListener().logout();
                break;
        }
    }
}
