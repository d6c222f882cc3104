/*
 * Shows a single image in an ImageView, loaded with Glide. newInstance puts the title in the
 * arguments bundle, and setUri adds the image Uri to that same bundle, so setUri must follow
 * newInstance and come before initialize reads the Uri. onViewCreated passes the stored title to
 * the home listener.
 */
package pw.com.miralia.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import pw.com.miralia.R;
import pw.com.miralia.listener.HomeListener;

public class ViewImageFragment extends BaseFragment {

    private ImageView imgView;

    public static ViewImageFragment newInstance(String title, HomeListener homeListener) {
        ViewImageFragment fragment = new ViewImageFragment();
        fragment.setHomeListener(homeListener);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Writes into the bundle that newInstance created, so it depends on the arguments already
     * being set.
     */
    public void setUri(Uri uri) {
        getArguments().putParcelable("uri", uri);
    }

    public Uri getUri() {
        return getArguments().getParcelable("uri");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getHomeListener().setTitle(getArguments().getString("title"));
    }

    @Override
    int getLayoutID() {
        return R.layout.fragment_view_image;
    }

    @Override
    void initialize() {
        imgView = (ImageView) root.findViewById(R.id.img_view);
        // The placeholder drawable is shown until Glide finishes loading the Uri.
        Glide.with(getContext()).load(getUri()).placeholder(R.drawable.ic_image_thumb).into(imgView);
    }

}
