package pw.com.miralia.task;

import android.content.Context;
import android.os.AsyncTask;

import pw.com.miralia.listener.AdapterListener;
import pw.com.miralia.model.NodeInfo;
import pw.com.miralia.util.DBHelper;

/**
 * Writes the nodes of a sync reply into the local database off the main thread, then hands the
 * reply to the listener.
 */
public class SyncTask extends AsyncTask<NodeInfo, Void, NodeInfo> {

    private final DBHelper dbHelper;
    private final AdapterListener<NodeInfo> listener;

    public SyncTask(Context context, AdapterListener<NodeInfo> listener) {
        dbHelper = DBHelper.getInstance(context);
        this.listener = listener;
    }

    @Override
    protected NodeInfo doInBackground(NodeInfo... nodeInfos) {
        NodeInfo.SyncData data = nodeInfos[0].getData();
        dbHelper.saveNodes("media", data.getMedia());
        dbHelper.saveNodes("training", data.getTraining());
        return nodeInfos[0];
    }

    @Override
    protected void onPostExecute(NodeInfo nodeInfo) {
        listener.onClick(nodeInfo);
    }
}
