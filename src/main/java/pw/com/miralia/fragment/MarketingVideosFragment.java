/*
 * Lists video media rows from the local database in a RecyclerView and handles the adapter's
 * download, cancel, progress, share and open requests through the system DownloadManager. Loading
 * runs in the GetVideos background task, whose cursor is either handed to a new adapter or swapped
 * into the existing one. A DownloadStatusReceiver is registered in onResume and removed in
 * onPause, and it reruns that load whenever a DOWNLOAD_ACTION broadcast arrives. This fragment
 * sends that broadcast itself after enqueuing or removing a download, so the list refreshes after
 * each change. Each row's stored download id links it to its DownloadManager entry, which
 * getStatus, getDownloadProgress and getDownloadUri query.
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
import pw.com.miralia.adapter.MarketingVideosAdapter;
import pw.com.miralia.custom.SpaceItemDecoration;
import pw.com.miralia.listener.DownloadListener;
import pw.com.miralia.listener.HomeListener;
import pw.com.miralia.model.NodeInfo;
import pw.com.miralia.receiver.DownloadReceiver;
import pw.com.miralia.util.CommonUtil;
import pw.com.miralia.util.DBHelper;
import pw.com.miralia.util.Preference;
import pw.com.miralia.util.Utils;

public class MarketingVideosFragment extends BaseFragment implements DownloadListener {

    /**
     * Request code passed to requestPermissions when the storage write permission is missing.
     */
    private static final int CHECK_PERMISSION_REQUEST_WRITE_STORAGE = 51;
    private RecyclerView rvVideos;
    private LinearLayoutManager llm;
    private SpaceItemDecoration itemDecoration;
    private MarketingVideosAdapter mAdapter;

    private DownloadManager downloadManager;
    /**
     * Rebuilt on every startDownload call, so it holds only the most recent request.
     */
    private DownloadManager.Request request;
    /**
     * A new instance is created in each onResume and unregistered in onPause, so it only listens
     * while the fragment is resumed.
     */
    private DownloadStatusReceiver statusReceiver;

    private DBHelper dBhelper;
    private Preference preference;

    /**
     * @param title        Title to set to action bar
     */
    public static MarketingVideosFragment newInstance(String title, HomeListener homeListener) {
        MarketingVideosFragment mContentFragment = new MarketingVideosFragment();
        mContentFragment.setHomeListener(homeListener);
        Bundle bundle = new Bundle();
        // The title is kept in the arguments bundle under the key "title".
        bundle.putString("title", title);
        mContentFragment.setArguments(bundle);
        return mContentFragment;
    }

    @Override
    int getLayoutID() {
        return R.layout.fragment_marketing_videos;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is registered on each resume and the same reference is unregistered on
        // the next pause, keeping the two calls paired across repeated cycles.
        statusReceiver = new DownloadStatusReceiver();
        getContext().registerReceiver(statusReceiver, new IntentFilter(DownloadReceiver.DOWNLOAD_ACTION));
        // The list is queried only when the fragment is attached and visible; otherwise this
        // resume starts no load.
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

        // With COMPLEX_UNIT_PX the value stays 20 pixels and is not scaled by screen density.
        itemDecoration = new SpaceItemDecoration((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 20,
                getResources().getDisplayMetrics()), true);
        rvVideos.addItemDecoration(itemDecoration);

    }

    /**
     * Set the videos cursor to the adapter
     *
     * @param images
     */
    private void setVideoAdapter(Cursor images) {
        // The first cursor creates the adapter and registers this fragment as its
        // DownloadListener; later cursors go through changeCursor on that same adapter.
        if (rvVideos.getAdapter() == null) {
            mAdapter = new MarketingVideosAdapter(getContext(), images);
            mAdapter.setDownloadListener(this);
            rvVideos.setAdapter(mAdapter);
        } else {
            mAdapter.changeCursor(images);
        }

    }

    @Override
    public void startDownload(NodeInfo mediaData) {

        // Without a network only a toast is shown and nothing is enqueued.
        if (!CommonUtil.isOnline(getContext())) {
            Utils.showToast(getContext(), R.string.no_network);
        } else {

            // A new download starts only when the stored id reports STATUS_FAILED. getStatus also
            // returns that status when DownloadManager has no row for the id, so pending, running,
            // paused or finished entries are left alone.
            if (getStatus(mediaData.getDownload_id()) == DownloadManager.STATUS_FAILED) {
                // When the permission is missing, a request is raised and this call returns
                // without enqueuing anything.
                if (checkPermissionWriteExtStorage(CHECK_PERMISSION_REQUEST_WRITE_STORAGE)) {
                    String url = preference.getRootPath() + mediaData.getPath();
                    // The file name is the text after the last slash: a url ending in
                    // "videos/a.mp4" gives "a.mp4", and with no slash lastIndexOf is -1, so the
                    // whole string is used.
                    String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
                    request = new DownloadManager.Request(Uri.parse(CommonUtil.convertURL(url)));
                    request.setTitle(fileName);
                    request.setDescription(fileName);
                    // The file goes into the app-specific external files directory, under the
                    // given subfolder.
                    request.setDestinationInExternalFilesDir(getContext(), "VoltagePartners/Video", fileName);

                    request.allowScanningByMediaScanner();
                    // The new DownloadManager id is set on the NodeInfo before the database is
                    // updated, so the stored row points at this download.
                    mediaData.setDownload_id(downloadManager.enqueue(request));
                    // The download record and the refresh broadcast follow only when
                    // updateDownloadId reports a non-zero result.
                    if (dBhelper.updateDownloadId("media", mediaData) != 0) {
                        insertDownload("media", mediaData);
                        // DownloadStatusReceiver picks up this broadcast and reloads the list.
                        sendBroadcast(getContext(), DownloadReceiver.DOWNLOAD_ACTION, mediaData.getDownload_id());
                    }
                }
            }
        }
    }

    /**
     * Insert or update database based on download
     *
     * @param table_type
     * @param node
     */
    public void insertDownload(String table_type, NodeInfo node) {

        // A count of zero for this node id means no download row exists yet, so one is inserted;
        // otherwise the existing row is updated.
        if (dBhelper.getDownloadCount(table_type, String.valueOf(node.getId())) == 0) {
            dBhelper.insertDownload(table_type, node);
        } else {
            dBhelper.updateDownload(table_type, node);
        }
    }

    @Override
    public void cancelDownload(long downloadId) {
        // After removal, getStatus finds no row for this id and returns STATUS_FAILED, so
        // startDownload will accept the same item again.
        downloadManager.remove(downloadId);
        sendBroadcast(getContext(), DownloadReceiver.DOWNLOAD_ACTION, downloadId);
    }

    @Override
    public int getDownloadProgress(long downloadId) {
        int progress = 0;
        // The query is filtered to the single download with this id.
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor.moveToFirst()) {
            int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            // Multiplying by 100L keeps the product in long before the division, e.g. 50 of 200
            // bytes gives 25. A missing row, or a total not yet known (0 or -1), leaves 0.
            progress = bytes_total > 0 ? (int) (bytes_downloaded * 100L / bytes_total) : 0;
        }
        if (cursor != null) {
            cursor.close();
        }
        return progress;
    }

    @Override
    public int getStatus(long downloadId) {
        int status;
        // The status comes from the one row matching the id, and the cursor is closed on both
        // branches before returning.
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor.moveToFirst()) {
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (cursor != null) {
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // A missing row is reported as STATUS_FAILED, which startDownload treats as ready to
            // download.
            status = DownloadManager.STATUS_FAILED;
        }
        return status;
    }

    @Override
    public void shareContent(NodeInfo mediaData) {

        // getUriForDownloadedFile returns null when no completed file exists for the id, and in
        // that case a dialog is shown instead of the share sheet.
        Uri uri = getDownloadUri(mediaData.getDownload_id());
        if (uri != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The item's short url is formatted into the share_text string.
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
        // A completed download is played from its local uri; otherwise the url built from the root
        // path and media path is handed to VideoViewActivity instead.
        Uri uri = getDownloadUri(mediaData.getDownload_id());
        if (uri != null) {
            Intent mpdIntent = new Intent(getContext(), VideoViewActivity.class)
                    .setData(uri).putExtra("content_type", 3);
            startActivity(mpdIntent);
        } else {
            String url = preference.getRootPath() + mediaData.getPath();
            Intent mpdIntent = new Intent(getContext(), VideoViewActivity.class)
                    .setData(Uri.parse(url)).putExtra("content_type", 3);
            startActivity(mpdIntent);
        }
    }

    @Override
    public Uri getDownloadUri(long downloadId) {
        return downloadManager.getUriForDownloadedFile(downloadId);
    }

    /**
     * Check for write permission for download files
     *
     * @param checkPermission
     * @return
     */
    private boolean checkPermissionWriteExtStorage(int checkPermission) {
        boolean res = true;
        // Runtime permissions apply only from Android M onward, so on older versions this method
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                res = false;
                // requestPermissions returns at once without waiting for the user, so this method
                // reports false for the current attempt.
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        checkPermission);
            }
        }
        return res;
    }

    /**
     * Reloads the video list when a download broadcast is received
     */
    class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any DOWNLOAD_ACTION broadcast reloads the whole list; the download_id extra is not
            // read here.
            new GetVideos().execute();
        }
    }

    /**
     * Send a broadcast with the given action and download id
     *
     * @param context
     * @param action
     * @param downloadID
     */
    protected void sendBroadcast(Context context, String action, long downloadID) {
        Intent new_intent = new Intent();
        new_intent.setAction(action);
        // The id is carried in the "download_id" extra.
        new_intent.putExtra("download_id", downloadID);
        context.sendBroadcast(new_intent);
    }

    /**
     * Load all video media from the database
     */
    class GetVideos extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            // Runs on a background thread and passes "media" and "video/" to getAllMedias.
            return dBhelper.getAllMedias("media", "video/");
        }

        @Override
        protected void onPostExecute(Cursor images) {
            // If the fragment was detached while the query ran, no adapter will take the cursor,
            // so it is closed here.
            if (isAdded()) {
                setVideoAdapter(images);
            } else {
                images.close();
            }
        }
    }
}
