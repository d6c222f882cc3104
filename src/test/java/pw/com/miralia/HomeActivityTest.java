/*
 * Drives the signed-in home screen under Robolectric. Each test starts from a HomeActivity built
 * with the intent that sign-in and sync return, then acts through rows of the fragment in
 * main_frame, drawer items or the action bar home button. It checks the fragment shown, the title,
 * the checked drawer item, started intents, download requests or stored preferences. The helpers
 * read the one home field set before each test, and each action is followed by a waitFor call so
 * queued work settles before the next assertion.
 */
package pw.com.miralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import pw.com.miralia.activity.HomeActivity;
import pw.com.miralia.activity.LoginActivity;
import pw.com.miralia.fragment.MyBusinessFragment;
import pw.com.miralia.fragment.MyHomeFragment;
import pw.com.miralia.fragment.MyIdeasFragment;
import pw.com.miralia.fragment.MyProfileFragment;
import pw.com.miralia.fragment.MyStoreFragment;
import pw.com.miralia.util.LoginPreference;
import pw.com.miralia.util.Preference;

public class HomeActivityTest extends AppTest {

    /**
     * Rebuilt before every test, so no test sees another test's back stack or drawer state.
     */
    private HomeActivity home;

    @Before
    public void openHome() {
        // setup() runs the lifecycle through resume, so the first fragment is already in
        // main_frame when a test reads it.
        home = Robolectric.buildActivity(HomeActivity.class, sync(signIn())).setup().get();
        // A condition that holds at once; the tests use waitFor this way as a settling step after
        // each action.
        waitFor(() -> true);
    }

    private Fragment shown() {
        // Returns whatever fragment currently fills main_frame, or null if none has been
        // committed.
        return home.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    private void click(int id) {
        // The id is looked up only inside the shown fragment's view, so it must be a row of that
        // fragment; any other id gives null and a NullPointerException.
        shown().getView().findViewById(id).performClick();
        waitFor(() -> true);
    }

    private int checkedDrawerItem() {
        NavigationView navigation = home.findViewById(R.id.navigation_view);
        // Scans the menu in order and returns the first checked item's id, or 0 when none is
        // checked, which never equals a real resource id.
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            if (navigation.getMenu().getItem(i).isChecked()) {
                return navigation.getMenu().getItem(i).getItemId();
            }
        }
        return 0;
    }

    @Test
    public void homeRowsOpenTheSectionsAndTheHomeButtonTheDrawer() {
        assertTrue(shown() instanceof MyHomeFragment);
        assertEquals("Home", home.getSupportActionBar().getTitle());

        click(R.id.layout_store);
        assertTrue(shown() instanceof MyStoreFragment);
        assertEquals(R.id.my_store, checkedDrawerItem());
        // The store opens on the back stack, so popping it brings back the home fragment whose
        // business row the next click needs.
        home.getSupportFragmentManager().popBackStackImmediate();
        click(R.id.layout_business);
        assertTrue(shown() instanceof MyBusinessFragment);
        assertEquals("My Business", home.getSupportActionBar().getTitle());
        assertEquals(R.id.my_business, checkedDrawerItem());

        // The home button starts the drawer opening, but isDrawerOpen only turns true once the
        // slide has run.
        shadowOf(home).clickMenuItem(android.R.id.home);
        View decor = home.getWindow().getDecorView();
        // An offscreen bitmap the size of the decor view gives draw() a canvas to render into.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Thirty frames of 20 ms advance the main looper by 600 ms in all, enough for the slide to
        // finish.
        for (int frame = 0; frame < 30; frame++) {
            // The drawer slides in as it is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void drawerItemsOpenTheSections() {
        NavigationView navigation = home.findViewById(R.id.navigation_view);
        // Invokes the item as if it had been selected, through the navigation menu's own callback,
        // without opening the drawer.
        navigation.getMenu().performIdentifierAction(R.id.my_ideas, 0);
        waitFor(() -> true);
        assertTrue(shown() instanceof MyIdeasFragment);
        assertEquals("My Ideas", home.getSupportActionBar().getTitle());
        navigation.getMenu().performIdentifierAction(R.id.my_home, 0);
        waitFor(() -> true);
        assertTrue(shown() instanceof MyHomeFragment);
    }

    @Test
    public void profileShowsTheUserAndSharesTheJoinPage() {
        click(R.id.layout_profile);
        View profile = shown().getView();
        assertTrue(shown() instanceof MyProfileFragment);
        // Each profile row is a compound view whose value sits in a textview_value child, read
        // through value().
        assertEquals("janedoe", value(profile, R.id.username));
        assertEquals("Jane", value(profile, R.id.firstname));
        assertEquals("Doe", value(profile, R.id.lastname));
        assertEquals("jane@example.com", value(profile, R.id.email));
        assertEquals("+34 600 000 001", value(profile, R.id.phone));
        assertEquals("Spain", value(profile, R.id.country));
        assertEquals("28001", value(profile, R.id.postal_code));
        assertEquals("Mary Major", value(profile, R.id.sponser_no));

        // Each share button must start a chooser, and sharedText consumes one started intent per
        // call, so the two shares are checked in click order.
        profile.findViewById(R.id.img_share_join).performClick();
        assertEquals("Join me: http://www.example.com/join/janedoe", sharedText());
        profile.findViewById(R.id.img_share_store).performClick();
        assertEquals("Visit my store: http://www.example.com/store/janedoe", sharedText());
    }

    private static String value(View profile, int row) {
        // Two lookups: first the row id, then the textview_value id inside it, since every row
        // reuses that child id.
        return ((TextView) profile.findViewById(row).findViewById(R.id.textview_value)).getText().toString();
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so a second call sees the next
        // share; a null here fails at getAction.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and the text is read from that
        // inner intent.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void storeShowsAndSharesTheStoreFront() {
        click(R.id.layout_store);
        View store = shown().getView();
        assertEquals("www.example.com/store/janedoe", ((TextView) store.findViewById(R.id.tv_my_store)).getText().toString());
        TextView url = store.findViewById(R.id.tv_store_url);
        // Exactly one URLSpan means the whole store address is a single link.
        assertEquals(1, ((Spanned) url.getText()).getSpans(0, url.length(), URLSpan.class).length);
        store.findViewById(R.id.img_share).performClick();
        assertEquals("http://www.example.com/store/janedoe", sharedText());
    }

    @Test
    public void ideasDownloadEveryLinkOfTheirText() {
        // Granting storage write first lets the download path run without asking for the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.layout_idea);
        shown().getView().findViewById(R.id.img_idea).performClick();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Two requests from one click show that each link in the idea text is queued, not only the
        // first; the first keeps its space encoded as %20.
        assertEquals(2, shadowOf(downloads).getRequestCount());
        assertEquals("http://localhost:8080/files/ideas/Idea%20List.pdf", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void logoutEndsTheSessionAndKeepsTheRememberedEmail() {
        // Seeds a remembered email so the last assertion can check that logout leaves it in place.
        LoginPreference.getPreference(app).setUserName(EMAIL);
        click(R.id.layout_logout);
        // Logout waits on a server reply, so the test polls with peek, which leaves the intent for
        // the next line to consume.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The session's user info is cleared while the separate login preference still holds the
        // email.
        assertNull(Preference.getPreference(app).getUserInfo());
        assertEquals(EMAIL, LoginPreference.getPreference(app).getUserName());
    }

    @Test
    public void logoutOfAnEndedSessionFails() throws Exception {
        // A fresh stub server over the same data does not know the session opened in setup, which
        // makes the logout call fail.
        server.stop();
        server = new stub.ApiServer(data);
        // start(0) takes a free port and returns the base address; the system property points
        // later requests at it.
        System.setProperty(com.pws.rest.RequestCall.URL_PROPERTY, server.start(0));
        click(R.id.layout_logout);
        // A progress dialog shows first, so the wait skips it and stops at the result dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertEquals(app.getString(R.string.logout_unsuccess), dialogMessage());
        // After a failed logout the stored user is kept.
        assertTrue(Preference.getPreference(app).getUserInfo() != null);
    }
}
