/*
 * Shows the user's store-front link and lets them share it. The factory and onViewCreated pass the
 * title to the HomeListener the same way the other fragments do. initialize parses the stored user
 * JSON, writes the username-based store text into tvMyStore and wires the share button. A tap goes
 * through onClick to shareLink, which sends the displayed text as a plain-text link.
 */
package pw.com.miralia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import pw.com.miralia.R;
import pw.com.miralia.listener.HomeListener;
import pw.com.miralia.model.LoginInfo;
import pw.com.miralia.util.Preference;

public class MyStoreFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvStoreUrl, tvMyStore;
    /**
     * A whole LinearLayout is the tap target for sharing, not an ImageView.
     */
    private LinearLayout imgShare;
    private LoginInfo data;
    private Preference preference;

    public static MyStoreFragment newInstance(String title, HomeListener homeListener) {
        MyStoreFragment myStoreFragment = new MyStoreFragment();
        myStoreFragment.setHomeListener(homeListener);
        Bundle args = new Bundle();
        args.putString("title", title);
        myStoreFragment.setArguments(args);
        return myStoreFragment;
    }

    @Override
    int getLayoutID() {
        return R.layout.fragment_my_store;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getHomeListener().setTitle(getArguments().getString("title"));
    }


    @Override
    void initialize() {
        preference = Preference.getPreference(getActivity());

        data = new Gson().
                fromJson(preference.getUserInfo().toString(),
                        LoginInfo.class);
        tvMyStore = (TextView) root.findViewById(R.id.tv_my_store);
        tvStoreUrl = (TextView) root.findViewById(R.id.tv_store_url);
        imgShare = (LinearLayout) root.findViewById(R.id.img_share);
        // Lets links inside tvStoreUrl respond to taps instead of being plain text.
        tvStoreUrl.setMovementMethod(new LinkMovementMethod());

        // This displayed text is also the source of the shared URL in onClick.
        tvMyStore.setText(getString(R.string.my_store_front_id,data.getData().getUserName()));

        imgShare.setOnClickListener(this);
    }

    private void shareLink(String url) {

        if(!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;


        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share via..."));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_share:
                // Shares whatever tvMyStore currently displays.
                shareLink(tvMyStore.getText().toString());
                break;
        }
    }
}
