/*
 * Runs a sync with a progress bar right after login, then opens HomeActivity. onStart starts and
 * binds SyncService, and the connection callback requests image and video nodes with the saved
 * token and timestamp. The encrypted reply is decrypted in onTaskComplete and, on status 1, passed
 * to SyncTask; onClick then stores the new timestamp and root path and starts HomeActivity with
 * the task cleared. Any failure shows a dialog and keeps the user on this screen.
 */
package pw.com.miralia.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.pws.rest.listener.AsyncTaskCompleteListener;

import pw.com.miralia.R;
import pw.com.miralia.listener.AdapterListener;
import pw.com.miralia.model.LoginInfo;
import pw.com.miralia.model.NodeInfo;
import pw.com.miralia.service.SyncService;
import pw.com.miralia.task.SyncTask;
import pw.com.miralia.util.AESCrypt;
import pw.com.miralia.util.CommonUtil;
import pw.com.miralia.util.Preference;

public class ShowSyncActivity extends AppCompatActivity implements AsyncTaskCompleteListener<String>, AdapterListener<NodeInfo> {

    /**
     * Passed with the sync request and matched in onTaskComplete to recognise its reply.
     */
    private final int IMAGES_VIDEOS_RESPONSE = 1;
    private Preference preference;
    private AESCrypt aesCrypt;
    private LoginInfo data;
    private ProgressBar progressBar;

    private SyncService mBoundService;
    private boolean mServiceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_sync);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        //obtain the preferences
        preference = Preference.getPreference(getBaseContext());
        try {
            aesCrypt = new AESCrypt("AES_SECRET_KEY_PLACEHOLDER");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reads the login JSON that LoginActivity saved, to get the token for the sync request.
        data = new Gson().fromJson(preference.getUserInfo().toString(), LoginInfo.class);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = new Intent(this, SyncService.class);
        startService(intent);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SyncService.MyBinder myBinder = (SyncService.MyBinder) service;
            mBoundService = myBinder.getService();
            mServiceBound = true;

            // Sync starts on every connection; since onStop unbinds, returning to this screen
            // rebinds and syncs again.
            startSyncing();
        }
    };

    @Override
    protected void onStop() {
        super.onStop();

        unbindService(mServiceConnection);
        mServiceBound = false;
    }

    private void startSyncing() {
        if (mServiceBound) {
            // Sends the timestamp from the previous sync, or whatever Preference holds if none has
            // been stored yet.
            mBoundService.getImagesVideos(data.getData().getToken(), preference.getTimestamp(), this, IMAGES_VIDEOS_RESPONSE);
        }
    }

    @Override
    public void onClick(NodeInfo value) {
        // Saves the new server timestamp and root path before leaving, so HomeActivity's own sync
        // continues from them.
        preference.setTimestamp(value.getData().getTs_server());
        preference.setRootPath(value.getData().getRootpath());

        startHomeActivity();
    }

    public void startHomeActivity() {

        // CLEAR_TASK, which only takes effect together with NEW_TASK, removes this screen and
        // LoginActivity from the task, so Back from home does not return to them.
        Intent intentHome = new Intent(this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentHome);
    }

    @Override
    public void onTaskComplete(String result, int fromCalling) {
        switch (fromCalling) {
            case IMAGES_VIDEOS_RESPONSE:
                NodeInfo nodeInfo = new Gson().fromJson(result, NodeInfo.class);
                String decryptedNode = null;

                try {
                    decryptedNode = aesCrypt.decrypt(nodeInfo.getResult());
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed decrypt shows the sync-failed dialog; nothing here retries, so the
                    // user stays on this screen.
                    CommonUtil.showOkDialog(ShowSyncActivity.this, "", getString(R.string.syn_fail));
                    break;
                }

                nodeInfo = new Gson().fromJson(decryptedNode, NodeInfo.class);
                // Status sits under getData(); anything other than 1 shows the same failure
                // dialog.
                if (nodeInfo.getData().getStatus() == 1) {
                    new SyncTask(this, this).execute(nodeInfo);
                } else {
                    CommonUtil.showOkDialog(ShowSyncActivity.this, "", getString(R.string.syn_fail));
                }
                break;

            default:
                break;
        }
    }
}
