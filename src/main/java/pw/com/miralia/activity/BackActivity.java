/*
 * Hosts one fragment in R.id.main_frame under a toolbar and serves as the HomeListener for the
 * fragments it hosts. onCreate builds the image viewer only on a fresh start and passes itself in
 * as the listener. The hosted fragments then swap themselves through changeFragment or
 * changeFragmentBack and set the bar's title through setTitle. The logout, lock, unlock and
 * setSelected callbacks do nothing here.
 */
package pw.com.miralia.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import pw.com.miralia.R;
import pw.com.miralia.fragment.ViewImageFragment;
import pw.com.miralia.listener.HomeListener;

/**
 * Shows one fragment under a toolbar with a way back: the extra "fragment_type" names it
 * ("view_image" shows the image of the extra "uri").
 */
public class BackActivity extends AppCompatActivity implements HomeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On a restore the fragment manager brings the fragment back, so building it again would
        // stack a second copy; any other fragment_type leaves the frame empty.
        if (savedInstanceState == null && "view_image".equals(getIntent().getStringExtra("fragment_type"))) {
            ViewImageFragment fragment = ViewImageFragment.newInstance(getString(R.string.view_image), this);
            fragment.setUri(getIntent().getParcelableExtra("uri"));
            changeFragment(fragment, ViewImageFragment.class.getSimpleName());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow finishes this activity instead of navigating to a parent, so the user
            // lands on whichever screen started it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void changeFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, fragment, tag).commit();
    }

    @Override
    public void changeFragmentBack(Fragment fragment, String tag) {
        // Unlike changeFragment, the back stack entry lets Back undo this replacement before it
        // closes the activity.
        getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main_frame, fragment, tag).commit();
    }

    @Override
    public void logout() {
    }

    @Override
    public void lock() {
    }

    @Override
    public void unlock() {
    }

    @Override
    public void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void setSelected(int value) {
    }
}
