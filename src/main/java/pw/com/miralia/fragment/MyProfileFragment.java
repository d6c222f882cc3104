/*
 * Shows the signed-in user's profile and lets them share two links built from their username. The
 * static factory stores the title in the arguments and attaches a HomeListener, and onViewCreated
 * passes that title to the listener. initialize needs the inflated root view and an attached
 * activity. It parses the stored user JSON into LoginInfo, fills eight label/value rows, and
 * builds the join-page and store-front texts. A tap on either share icon goes through onClick to
 * shareLink, which sends the text currently shown for that link.
 */
package pw.com.miralia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import pw.com.miralia.R;
import pw.com.miralia.listener.HomeListener;
import pw.com.miralia.model.LoginInfo;
import pw.com.miralia.util.Preference;

public class MyProfileFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Row containers. Each of the first eight holds a label and a value TextView that share the
     * same child ids.
     */
    LinearLayout
            layoutusername,
            layoutfisrtname,
            layoutlastname,
            layoutemail,
            layoutphone,
            layoutcountry,
            layoutpostalcode,
            layoutsponser,
            parentlayout,
            layoutStore,
            layoutJoin;
    /**
     * Label/value TextView pairs for the rows, plus the two link texts whose displayed content is
     * what gets shared.
     */
    TextView
            tvname,
            tvfirtname,
            tvlastname,
            tvemail,
            tvphone,
            tvcountry,
            tvpostalcode,
            tvsponser,
            tvnamevalue,
            tvfirstnamevalue,
            tvlastnamevalue,
            tvemaivalue,
            tvphonevalue,
            tvcountryvalue,
            tvpostacodelvalue,
            vsponservalue,
            tvJoinPage,
            tvStoreFront;

    ImageView imgShareJoin, imgShareStore;

    /**
     * Parsed user record, null until initialize runs. Every value shown comes from data.getData().
     */
    LoginInfo data;

    Preference preference;

    /**
     * The title travels in the arguments Bundle so onViewCreated can read it back.
     */
    public static MyProfileFragment newInstance(String title, HomeListener homeListener) {
        MyProfileFragment myProfileFragment = new MyProfileFragment();
        myProfileFragment.setHomeListener(homeListener);
        Bundle args = new Bundle();
        args.putString("title", title);
        myProfileFragment.setArguments(args);
        return myProfileFragment;
    }

    @Override
    int getLayoutID() {
        return R.layout.fragment_my_profile;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on the arguments set by newInstance. A fragment built without them has no Bundle,
        // and this call would throw.
        getHomeListener().setTitle(getArguments().getString("title"));
    }

    @Override
    public void initialize() {

        preference = Preference.getPreference(getActivity());

        // The stored user info is turned back into its string form and parsed with Gson. Each
        // getter below calls data.getData(), so the stored JSON must contain that nested object.
        data = new Gson().
                fromJson(preference.getUserInfo().toString(),
                        LoginInfo.class);
        layoutusername = (LinearLayout) root.findViewById(R.id.username);
        layoutfisrtname = (LinearLayout) root.findViewById(R.id.firstname);
        layoutlastname = (LinearLayout) root.findViewById(R.id.lastname);
        layoutemail = (LinearLayout) root.findViewById(R.id.email);
        layoutphone = (LinearLayout) root.findViewById(R.id.phone);
        layoutcountry = (LinearLayout) root.findViewById(R.id.country);
        layoutpostalcode = (LinearLayout) root.findViewById(R.id.postal_code);
        layoutsponser = (LinearLayout) root.findViewById(R.id.sponser_no);
        layoutJoin = (LinearLayout) root.findViewById(R.id.layout_join);
        layoutStore = (LinearLayout) root.findViewById(R.id.layout_store);

        // Every row reuses textview_name and textview_value, so each lookup is scoped to its row
        // layout. Searching root instead would always return the first matching row's views.
        tvname = (TextView) layoutusername.findViewById(R.id.textview_name);
        tvnamevalue = (TextView) layoutusername.findViewById(R.id.textview_value);

        tvfirtname = (TextView) layoutfisrtname.findViewById(R.id.textview_name);
        tvfirstnamevalue = (TextView) layoutfisrtname.findViewById(R.id.textview_value);

        tvlastname = (TextView) layoutlastname.findViewById(R.id.textview_name);
        tvlastnamevalue = (TextView) layoutlastname.findViewById(R.id.textview_value);

        tvemail = (TextView) layoutemail.findViewById(R.id.textview_name);
        tvemaivalue = (TextView) layoutemail.findViewById(R.id.textview_value);

        tvphone = (TextView) layoutphone.findViewById(R.id.textview_name);
        tvphonevalue = (TextView) layoutphone.findViewById(R.id.textview_value);

        tvcountry = (TextView) layoutcountry.findViewById(R.id.textview_name);
        tvcountryvalue = (TextView) layoutcountry.findViewById(R.id.textview_value);

        tvpostalcode = (TextView) layoutpostalcode.findViewById(R.id.textview_name);
        tvpostacodelvalue = (TextView) layoutpostalcode.findViewById(R.id.textview_value);

        tvsponser = (TextView) layoutsponser.findViewById(R.id.textview_name);
        vsponservalue = (TextView) layoutsponser.findViewById(R.id.textview_value);

        tvJoinPage = (TextView) layoutJoin.findViewById(R.id.tv_join_page);
        tvStoreFront = (TextView) layoutStore.findViewById(R.id.tv_store_front);

        imgShareJoin = (ImageView) layoutJoin.findViewById(R.id.img_share_join);
        imgShareStore = (ImageView) layoutStore.findViewById(R.id.img_share_store);


        tvname.setText("Username");
        tvnamevalue.setText(data.getData().getUserName());

        tvfirtname.setText("First Name");
        tvfirstnamevalue.setText(data.getData().getFirstName());

        tvlastname.setText("Last Name");
        // The last-name row is filled from getSecondName.
        tvlastnamevalue.setText(data.getData().getSecondName());

        tvemail.setText("Email");
        tvemaivalue.setText(data.getData().getEmail());

        tvphone.setText("Phone No");
        tvphonevalue.setText(data.getData().getPhone());

        tvcountry.setText("Country");
        tvcountryvalue.setText(data.getData().getCountry());

        tvpostalcode.setText("Postal Code");
        tvpostacodelvalue.setText(data.getData().getPostalCode());

        tvsponser.setText("Sponsor Name");
        // The sponsor row shows getFullName from the same user object.
        vsponservalue.setText(data.getData().getFullName());

        // Both link texts are format strings filled with the username. onClick later reads this
        // displayed text back as the URL to share.
        tvJoinPage.setText(getString(R.string.my_join_page_id,data.getData().getUserName()));
        tvStoreFront.setText(getString(R.string.my_store_front_id,data.getData().getUserName()));

        // One listener handles both icons, and onClick tells them apart by view id.
        imgShareJoin.setOnClickListener(this);
        imgShareStore.setOnClickListener(this);

    }

    private void shareLink(int share, String url) {

        if(!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(share, url));
        sendIntent.setType("text/plain");
        // The chooser appears on every share, even if the user has a default app for ACTION_SEND.
        startActivity(Intent.createChooser(sendIntent, "Share via..."));

    }

    @Override
    public void onClick(View v) {
        // Ids other than the two share icons fall through with no effect.
        switch (v.getId()) {
            case R.id.img_share_join:
                // Sends exactly what the user sees in tvJoinPage, so a change to that string
                // resource changes the shared link.
                shareLink(R.string.share_join, tvJoinPage.getText().toString());
                break;

            case R.id.img_share_store:
                shareLink(R.string.share_store, tvStoreFront.getText().toString());
                break;
        }
    }
}
