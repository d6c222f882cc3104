/*
 * Turns each broadcast it receives into the app's DOWNLOAD_ACTION broadcast, copying
 * DownloadManager.EXTRA_DOWNLOAD_ID into a "download_id" extra. TrainingVideoFragment's status
 * receiver listens for that action to reload its list.
 */
package pw.com.miralia.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadReceiver extends BroadcastReceiver {

    /**
     * TrainingVideoFragment uses this action string both in its IntentFilter and in its own
     * broadcasts.
     */
    public static String DOWNLOAD_ACTION = "DOWNLOAD_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        // An absent extra yields 0.
        sendBroadcast(context, DOWNLOAD_ACTION, intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
    }

    protected void sendBroadcast(Context context, String action, long downloadID) {
        Intent new_intent = new Intent();
        new_intent.setAction(action);
        new_intent.putExtra("download_id", downloadID);
        context.sendBroadcast(new_intent);
    }
}
