/*
 * Lists the training videos stored in the local database and manages their downloads through the
 * system DownloadManager. onResume registers a DownloadStatusReceiver for
 * DownloadReceiver.DOWNLOAD_ACTION and, if the fragment is visible, runs GetVideos; onPause
 * unregisters it. GetVideos reads the "training" table for "video/" media off the main thread and
 * passes the cursor to setVideoAdapter. The adapter calls back through DownloadListener.
 * startDownload and cancelDownload change the DownloadManager queue and then broadcast
 * DOWNLOAD_ACTION, which reloads the list. Those callbacks use the downloadManager, dBhelper and
 * preference fields that initialize sets.
 */
package pw.com.miralia.fragment;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;

import pw.com.miralia.R;
import pw.com.miralia.activity.VideoViewActivity;
import pw.com.miralia.adapter.TrainingVideoAdapter;
import pw.com.miralia.custom.SpaceItemDecoration;
import pw.com.miralia.listener.DownloadListener;
import pw.com.miralia.listener.HomeListener;
import pw.com.miralia.model.NodeInfo;
import pw.com.miralia.receiver.DownloadReceiver;
import pw.com.miralia.util.CommonUtil;
import pw.com.miralia.util.DBHelper;
import pw.com.miralia.util.Preference;
import pw.com.miralia.util.Utils;

public class TrainingVideoFragment extends BaseFragment implements DownloadListener {

    /**
     * Request code passed to requestPermissions when write storage permission has not been
     * granted.
     */
    private static final int CHECK_PERMISSION_REQUEST_WRITE_STORAGE = 51;
    private Preference preference;
    private DBHelper dBhelper;
    private RecyclerView rvVideos;
    private TrainingVideoAdapter mAdapter;
    private LinearLayoutManager llm;
    private SpaceItemDecoration itemDecoration;
    /**
     * A new instance is created in each onResume and the same instance is unregistered in onPause,
     * so list reloads happen only while the fragment is resumed.
     */
    private DownloadStatusReceiver statusReceiver;

    private DownloadManager downloadManager;
    /**
     * Holds the most recently enqueued request and is replaced on every new download.
     */
    private DownloadManager.Request request;

    /**
     * The title is stored in the arguments bundle under "title"; the listener is set on the
     * instance itself.
     */
    public static TrainingVideoFragment newInstance(String title, HomeListener homeListener) {
        TrainingVideoFragment fragment = new TrainingVideoFragment();
        fragment.setHomeListener(homeListener);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    int getLayoutID() {
        return R.layout.fragment_training_video;
    }

    @Override
    public void onResume() {
        super.onResume();
        statusReceiver = new DownloadStatusReceiver();
        getContext().registerReceiver(statusReceiver, new IntentFilter(DownloadReceiver.DOWNLOAD_ACTION));
        // The receiver is registered every time, but the list is reloaded here only when the
        // fragment is attached and showing.
        if (isAdded() && isVisible()) {
            new GetVideos().execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getContext().unregisterReceiver(statusReceiver);
    }

    @Override
    void initialize() {
        dBhelper = DBHelper.getInstance(getContext());
        preference = Preference.getPreference(getContext());
        downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        rvVideos = (RecyclerView) root.findViewById(R.id.rv_videos);
        llm = new LinearLayoutManager(getContext());
        rvVideos.setLayoutManager(llm);
        // COMPLEX_UNIT_PX returns the value unchanged, so the spacing is a flat 20 pixels on every
        // screen density.
        itemDecoration = new SpaceItemDecoration((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 20, getResources().getDisplayMetrics()), true);
        rvVideos.addItemDecoration(itemDecoration);
    }

    /**
     * The first cursor creates the adapter and registers this fragment as its DownloadListener;
     * later cursors reuse that adapter through changeCursor.
     */
    private void setVideoAdapter(Cursor images) {
        if (rvVideos.getAdapter() == null) {
            mAdapter = new TrainingVideoAdapter(getContext(), images);
            mAdapter.setDownloadListener(this);
            rvVideos.setAdapter(mAdapter);
        } else mAdapter.changeCursor(images);
    }

    @Override
    public void startDownload(NodeInfo mediaData) {
        if (!CommonUtil.isOnline(getContext())) {
            Utils.showToast(getContext(), R.string.no_network);
        } else if (getStatus(mediaData.getDownload_id()) == DownloadManager.STATUS_FAILED) {
            // Without permission, the system prompt is shown and nothing is enqueued, so the user
            // has to start the download again after granting it.
            if (checkPermissionWriteExtStorage(CHECK_PERMISSION_REQUEST_WRITE_STORAGE)) {
                String url = preference.getRootPath() + mediaData.getPath();
                // Takes the text after the last '/', e.g. ".../media/intro.mp4" gives "intro.mp4";
                // with no slash, lastIndexOf is -1 and the whole URL is used.
                String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
                request = new DownloadManager.Request(Uri.parse(CommonUtil.convertURL(url)));
                request.setTitle(fileName);
                request.setDescription(fileName);
                request.setDestinationInExternalFilesDir(getContext(), "VoltagePartners/Video", fileName);
                request.allowScanningByMediaScanner();
                // The new id is written onto the node before the database update, so the stored
                // row carries it.
                mediaData.setDownload_id(downloadManager.enqueue(request));
                // The download row is recorded and the list refresh broadcast sent only when
                // updateDownloadId reports a nonzero count.
                if (dBhelper.updateDownloadId("training", mediaData) != 0) {
                    insertDownload("training", mediaData);
                    sendBroadcast(getContext(), DownloadReceiver.DOWNLOAD_ACTION, mediaData.getDownload_id());
                }
            }
        }
    }

    /**
     * Inserts a download row when none exists for this node id in the table, and otherwise updates
     * the existing row, so repeated downloads do not add duplicates.
     */
    public void insertDownload(String table_type, NodeInfo node) {
        if (dBhelper.getDownloadCount(table_type, String.valueOf(node.getId())) == 0)
            dBhelper.insertDownload(table_type, node);
        else dBhelper.updateDownload(table_type, node);
    }

    @Override
    public void cancelDownload(long downloadId) {
        // After removing the download, the broadcast makes the status receiver reload the list so
        // the item's state refreshes.
        downloadManager.remove(downloadId);
        sendBroadcast(getContext(), DownloadReceiver.DOWNLOAD_ACTION, downloadId);
    }

    @Override
    public int getDownloadProgress(long downloadId) {

        // Returns a percentage from 0 to 100, or 0 when the id has no row or no known total. The
        // multiplication is done in long so bytes * 100 cannot overflow int. For example,
        // 5,000,000 of 20,000,000 bytes gives 25.
        Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        int progress = 0;
        if (c.moveToFirst()) {
            int bytes_downloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int bytes_total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            progress = bytes_total > 0 ? (int) ((bytes_downloaded * 100L) / bytes_total) : 0;
        }
        if (c != null) c.close();
        return progress;
    }

    @Override
    public int getStatus(long downloadId) {
        // Defaults to STATUS_FAILED, so an id that the query does not find reads as failed, which
        // is what lets startDownload enqueue it again.
        int status = DownloadManager.STATUS_FAILED;
        Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (c.moveToFirst()) {
            status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (c != null) c.close();
        } else if (c != null) c.close();
        return status;
    }

    @Override
    public void shareContent(NodeInfo mediaData) {
        // DownloadManager returns a Uri only for a download that completed successfully; otherwise
        // this is null and a dialog is shown instead of the share chooser.
        Uri uri = getDownloadUri(mediaData.getDownload_id());
        if (uri != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text, mediaData.getShort_url()));
            sendIntent.setType("video/mp4");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(sendIntent, "Share video to..."));
        } else {
            CommonUtil.showOkDialog(getContext(), "", getString(R.string.share_content, "video", "sharing"));
        }
    }

    @Override
    public void openContent(NodeInfo mediaData) {
        // A finished download is played from its local Uri; otherwise the player gets the remote
        // URL built from the root path and the node path, with the same content_type extra.
        Uri uri = getDownloadUri(mediaData.getDownload_id());
        if (uri != null) {
            Intent mpdIntent = new Intent(getContext(), VideoViewActivity.class)
                    .setData(uri)
                    .putExtra("content_type", 3);
            startActivity(mpdIntent);
        } else {
            String url = preference.getRootPath() + mediaData.getPath();
            Intent mpdIntent = new Intent(getContext(), VideoViewActivity.class)
                    .setData(Uri.parse(url))
                    .putExtra("content_type", 3);
            startActivity(mpdIntent);
        }
    }

    @Override
    public Uri getDownloadUri(long downloadId) {
        return downloadManager.getUriForDownloadedFile(downloadId);
    }

    private boolean checkPermissionWriteExtStorage(int requestCode) {
        boolean res = true;
        // Before API 23, permissions are granted at install time, so the check passes without
        // prompting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            res = false;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        return res;
    }

    /**
     * Puts the id under "download_id", the same key DownloadReceiver uses, so both senders produce
     * identical intents.
     */
    protected void sendBroadcast(Context context, String action, long downloadID) {
        Intent new_intent = new Intent();
        new_intent.setAction(action);
        new_intent.putExtra("download_id", downloadID);
        context.sendBroadcast(new_intent);
    }

    /**
     * Any DOWNLOAD_ACTION reloads the whole list; the download_id extra is not read.
     */
    class DownloadStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            new GetVideos().execute();
        }
    }

    class GetVideos extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            return dBhelper.getAllMedias("training", "video/");
        }

        @Override
        protected void onPostExecute(Cursor videos) {
            // If the fragment was detached while the query ran, no adapter will take the cursor,
            // so it is closed here.
            if (isAdded()) {
                setVideoAdapter(videos);
            } else {
                videos.close();
            }
        }
    }
}
