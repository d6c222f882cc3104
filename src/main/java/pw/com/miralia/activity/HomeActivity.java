/*
 * Hosts the signed-in screen: a navigation drawer whose menu swaps fragments into one frame, plus
 * a bound SyncService that fetches image and video nodes. onStart starts and binds the service,
 * and onServiceConnected calls startSyncing with the saved token and timestamp under request code
 * 2. The encrypted reply reaches onTaskComplete, is decrypted with aesCrypt and, on status 1,
 * handed to SyncTask, which gets this activity as an AdapterListener<NodeInfo> whose onClick
 * stores the new timestamp and root path. Logout sends a request under code 1 and clears stored
 * user data on status 1. Fragments drive the drawer, title and menu highlight through the
 * HomeListener methods.
 */
package pw.com.miralia.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.Gson;
import com.pws.rest.RequestCall;
import com.pws.rest.listener.AsyncTaskCompleteListener;

import java.util.HashMap;

import pw.com.miralia.R;
import pw.com.miralia.custom.ListenableDrawerLayout;
import pw.com.miralia.fragment.MyBusinessFragment;
import pw.com.miralia.fragment.MyHomeFragment;
import pw.com.miralia.fragment.MyIdeasFragment;
import pw.com.miralia.fragment.MyProfileFragment;
import pw.com.miralia.fragment.MyStoreFragment;
import pw.com.miralia.listener.AdapterListener;
import pw.com.miralia.listener.HomeListener;
import pw.com.miralia.model.LoginInfo;
import pw.com.miralia.model.NodeInfo;
import pw.com.miralia.service.SyncService;
import pw.com.miralia.task.SyncTask;
import pw.com.miralia.util.AESCrypt;
import pw.com.miralia.util.CommonUtil;
import pw.com.miralia.util.Preference;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, HomeListener, AsyncTaskCompleteListener<String>, AdapterListener<NodeInfo> {

    private ListenableDrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationView navigationView;
    private Toolbar toolbar;
    private ActionBar actionBar;
    private FragmentTransaction transaction;
    private FragmentManager manager;
    /**
     * Public and static, so it can be read without a reference to the activity; it is true only
     * between onStart and onStop.
     */
    public static boolean ACTIVE = false;
    private Preference preference;
    private AESCrypt aesCrypt;
    /**
     * Parsed in initialize from the user info that LoginActivity saved; its token authenticates
     * both the sync request and the logout request. onCreate sets it before onStart can bind, so
     * startSyncing always sees it assigned.
     */
    private LoginInfo data;

    private SyncService mBoundService;
    /**
     * Guards startSyncing so the service is only used while a binding is live.
     */
    private boolean mServiceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        initialize();
    }

    /**
     * On each connection the service is cached and a sync starts at once, so every onStart that
     * rebinds triggers a fresh sync.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service's process is lost, not on unbindService; clearing the
            // flag stops startSyncing from using the stale reference.
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SyncService.MyBinder myBinder = (SyncService.MyBinder) service;
            mBoundService = myBinder.getService();
            mServiceBound = true;

            startSyncing();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        ACTIVE = true;
        Intent intent = new Intent(this, SyncService.class);
        // Starting the service as well as binding keeps it alive after onStop unbinds.
        // BIND_AUTO_CREATE creates it if it is not already running.
        startService(intent);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with bindService in onStart. An explicit unbind does not call
        // onServiceDisconnected, so the flag is reset here by hand.
        unbindService(mServiceConnection);
        mServiceBound = false;
        ACTIVE = false;
    }

    private void startSyncing() {
        if (mServiceBound) {
            // Request code 2 routes the reply to the second branch of onTaskComplete. The
            // timestamp sent is the one onClick saved after the previous sync.
            mBoundService.getImagesVideos(data.getData().getToken(), preference.getTimestamp(), this, 2);
        }
    }

    /**
     * Helper function to initialize the activity.
     */
    private void initialize() {
        manager = getSupportFragmentManager();
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        try {
            // If construction throws, aesCrypt stays null; the decrypt calls in onTaskComplete sit
            // inside try blocks catching Exception, so the resulting NullPointerException takes
            // their failure branches.
            aesCrypt = new AESCrypt("AES_SECRET_KEY_PLACEHOLDER");
        } catch (Exception e) {
            e.printStackTrace();
        }
        preference = Preference.getPreference(this);
        // The stored user info is the decrypted login JSON, so it parses back into LoginInfo with
        // the token under getData().
        data = new Gson().fromJson(preference.getUserInfo().toString(), LoginInfo.class);

        //set actionbar attributes
        actionBar.setDisplayHomeAsUpEnabled(true);

        mDrawerLayout = (ListenableDrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // syncState is posted to the drawer's queue so the toolbar icon is matched to the drawer
        // state after the view has been laid out and restored.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The first fragment is placed without a back-stack entry, so Back from it leaves the
        // activity.
        changeFragment(MyHomeFragment.newInstance(getString(R.string.home), this), MyHomeFragment.class.getSimpleName());
    }

    @Override
    public void changeFragment(Fragment fragment, String TAG) {
        // A plain replace with no back-stack entry: Back will not return to the fragment being
        // replaced.
        transaction = manager.beginTransaction();
        transaction.replace(R.id.main_frame, fragment, TAG);
        transaction.commit();
    }

    @Override
    public void changeFragmentBack(Fragment fragment, String TAG) {
        transaction = manager.beginTransaction();
        // Recording the replace lets Back undo it and show the previous fragment. Each call adds
        // one entry, so repeated menu taps stack up entries.
        transaction.addToBackStack(null);
        transaction.replace(R.id.main_frame, fragment, TAG);
        transaction.commit();
    }

    @Override
    public void lock() {
        // Locked closed stops the user opening the drawer by swipe; opening it from code, as
        // onOptionsItemSelected does, is still allowed in this mode.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void unlock() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void setTitle(String title) {
        // A null title falls back to the app name rather than leaving the previous fragment's
        // title.
        if (title != null) {
            actionBar.setTitle(title);
        } else {
            actionBar.setTitle(getString(R.string.app_name));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean select;
        int id = item.getItemId();

        switch (id) {
            // android.R.id.home is the toolbar's navigation button; it opens the drawer from the
            // start edge.
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                select = true;
                break;
            default:
                select = super.onOptionsItemSelected(item);
                break;
        }
        return select;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Returning true marks the tapped item as selected in the NavigationView; unknown IDs
        // return false and leave the highlight unchanged.
        boolean returnVal = true;

        /**
         * Check for valid fragment
         */
        switch (menuItem.getItemId()) {
            case R.id.my_home:
                mDrawerLayout.closeDrawers();
                // Home replaces without a back-stack entry, whereas the other destinations below
                // add one so Back returns from them.
                changeFragment(MyHomeFragment.newInstance(getString(R.string.home), this), MyHomeFragment.class.getSimpleName());
                break;
            case R.id.mp_profile:
                mDrawerLayout.closeDrawers();
                changeFragmentBack(MyProfileFragment.newInstance(getString(R.string.my_profile), this), MyProfileFragment.class.getSimpleName());
                break;
            case R.id.my_ideas:
                mDrawerLayout.closeDrawers();
                changeFragmentBack(MyIdeasFragment.newInstance(getString(R.string.my_ideas), this), MyIdeasFragment.class.getSimpleName());
                break;
            case R.id.my_store:
                mDrawerLayout.closeDrawers();
                changeFragmentBack(MyStoreFragment.newInstance(getString(R.string.my_store), this), MyStoreFragment.class.getSimpleName());
                break;
            case R.id.my_business:
                mDrawerLayout.closeDrawers();
                changeFragmentBack(MyBusinessFragment.newInstance(getString(R.string.my_business), this), MyBusinessFragment.class.getSimpleName());
                break;
            case R.id.logout:
                mDrawerLayout.closeDrawers();
                // The drawer closes first; the user is signed out only later, when the logout
                // reply comes back with status 1.
                logout();
                break;
            default:
                returnVal = false;
                break;
        }
        return returnVal;
    }

    @Override
    public void logout() {
        HashMap<String, String> params = new HashMap<>();

        params.put("method", "logout");
        // The token from the stored login info identifies the session to end; request code 1
        // routes the reply to the first branch of onTaskComplete.
        params.put("auth", data.getData().getToken());

        RequestCall call = new RequestCall(HomeActivity.this, params, null, HomeActivity.this, 1);
        call.checkCache();
    }

    @Override
    public void setSelected(int id) {
        // Lets a fragment highlight its own menu item, for example after Back has restored it.
        navigationView.setCheckedItem(id);
    }

    @Override
    public void onTaskComplete(String result, int fromCalling) {
        switch (fromCalling) {
            case 1:
                // Replies are decoded in two stages: the outer JSON's result field holds encrypted
                // text, and the decrypted text is itself LoginInfo JSON, parsed a second time
                // below.
                LoginInfo loginInfo = new Gson().fromJson(result, LoginInfo.class);

                String decryptedData = null;

                try {
                    decryptedData = aesCrypt.decrypt(loginInfo.getResult());
                } catch (Exception e) {
                    e.printStackTrace();
                    // On a decrypt failure the logout branch stops without a dialog, so the user
                    // stays signed in with no message.
                    break;
                }

                loginInfo = new Gson().fromJson(decryptedData, LoginInfo.class);

                if (loginInfo.getStatus() == 1) {
                    // Status 1 clears the stored user through Preference; this method does not
                    // finish the activity or open another screen itself.
                    preference.logoutUser();
                } else {
                    CommonUtil.showOkDialog(HomeActivity.this, "", getString(R.string.logout_unsuccess));
                }
                break;

            case 2:
                // Same two-stage decode as logout, but the status here sits under getData() rather
                // than at the top level.
                NodeInfo nodeInfo = new Gson().fromJson(result, NodeInfo.class);
                String decryptedNode = null;

                try {
                    decryptedNode = aesCrypt.decrypt(nodeInfo.getResult());
                } catch (Exception e) {
                    e.printStackTrace();
                    // A decrypt failure shows the sync-failed dialog and leaves the stored
                    // timestamp unchanged, so the next sync sends the same timestamp.
                    CommonUtil.showOkDialog(HomeActivity.this, "", getString(R.string.syn_fail));
                    break;
                }

                nodeInfo = new Gson().fromJson(decryptedNode, NodeInfo.class);
                if (nodeInfo.getData().getStatus() == 1) {
                    // SyncTask runs as an AsyncTask on the decoded nodes, receiving this activity
                    // twice in its constructor.
                    new SyncTask(this, this).execute(nodeInfo);
                } else {
                    CommonUtil.showOkDialog(HomeActivity.this, "", getString(R.string.syn_fail));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(NodeInfo value) {
        // Storing the server timestamp makes the next startSyncing send it; the root path is saved
        // alongside for later use.
        preference.setTimestamp(value.getData().getTs_server());
        preference.setRootPath(value.getData().getRootpath());
    }
}
