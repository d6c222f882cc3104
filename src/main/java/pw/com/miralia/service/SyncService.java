/*
 * Bound service that clients reach through MyBinder.getService() to request a data sync.
 * getImagesVideos builds a "datasync" parameter map with the auth token and timestamp and hands it
 * to RequestCall together with the caller's listener, which receives the String result. onUnbind
 * returns true, so a client that binds again gets onRebind.
 */
package pw.com.miralia.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.pws.rest.RequestCall;
import com.pws.rest.listener.AsyncTaskCompleteListener;

import java.util.HashMap;

public class SyncService extends Service {
    /**
     * One binder instance is returned to every client that binds.
     */
    private IBinder mBinder = new MyBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The listener and fromCalling value are passed to RequestCall unchanged, so callers use
     * fromCalling to tell their requests apart.
     */
    public void getImagesVideos(String auth, String timeStamp, AsyncTaskCompleteListener<String> listener, int fromCalling) {
        HashMap<String, String> params = new HashMap<>();
        params.put("method", "datasync");
        params.put("auth", auth);
        params.put("timestamp", timeStamp);
        RequestCall call = new RequestCall(SyncService.this, params, null, listener, fromCalling);
        call.setLoaderId(null, true);
        call.checkCache();
    }

    public class MyBinder extends Binder {
        public SyncService getService() {
            return SyncService.this;
        }
    }
}
