/*
 * Lists marketing images from the local database and drives their downloads through the system
 * DownloadManager, serving as the DownloadListener for its adapter. While resumed, it holds a
 * receiver for DownloadReceiver.DOWNLOAD_ACTION. Any broadcast on that action, including the ones
 * this class sends after starting or cancelling a download, reloads the rows through GetImages on
 * a background thread and swaps the new cursor into the adapter. Status, progress and file URIs
 * are queried from DownloadManager by the download id saved on each NodeInfo.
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
import pw.com.miralia.activity.BackActivity;
import pw.com.miralia.adapter.MarketingImagesAdapter;
import pw.com.miralia.custom.SpaceItemDecoration;
import pw.com.miralia.listener.DownloadListener;
import pw.com.miralia.listener.HomeListener;
import pw.com.miralia.model.NodeInfo;
import pw.com.miralia.receiver.DownloadReceiver;
import pw.com.miralia.util.CommonUtil;
import pw.com.miralia.util.DBHelper;
import pw.com.miralia.util.Preference;
import pw.com.miralia.util.Utils;

/**
 * Fragment to display list of images on marketing screen
 */

public class MarketingImagesFragment extends BaseFragment implements DownloadListener {
    private DBHelper dBhelper;
    private DownloadManager downloadManager;
    private DownloadStatusReceiver statusReceiver;
    private RecyclerView rvImages;
    private LinearLayoutManager llm;
    private DownloadManager.Request request;
    private SpaceItemDecoration itemDecoration;
    private Preference preference;
    private static final int CHECK_PERMISSION_REQUEST_WRITE_STORAGE = 51;
    private MarketingImagesAdapter mAdapter;

    public static MarketingImagesFragment newInstance(String title, HomeListener homeListener) {
        MarketingImagesFragment fragment = new MarketingImagesFragment();
        fragment.setHomeListener(homeListener);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    int getLayoutID() {
        return R.layout.fragment_marketing_images;
    }


    @Override
    public void onResume() {
        super.onResume();

        /*
        Download complete event will be invoked here to refresh the list of images
         */
        statusReceiver = new DownloadStatusReceiver();
        // The receiver is registered in onResume and removed in onPause, so refreshes arrive only
        // while the fragment is in the foreground and the receiver is not leaked.
        getContext().registerReceiver(statusReceiver, new IntentFilter(DownloadReceiver.DOWNLOAD_ACTION));

        // Reloading on every resume also picks up downloads that changed while the fragment was
        // paused.
        if (isAdded() && isVisible()) {
            new GetImages().execute();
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
        rvImages = (RecyclerView) root.findViewById(R.id.rv_videos);
        llm = new LinearLayoutManager(getContext());
        rvImages.setLayoutManager(llm);
        // With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so the spacing is 20
        // pixels whatever the screen density.
        itemDecoration = new SpaceItemDecoration((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 20, getResources().getDisplayMetrics()), true);
        rvImages.addItemDecoration(itemDecoration);
    }

    private void setImageAdapter(Cursor images) {
        // The first cursor creates the adapter and wires this fragment in as its listener. Later
        // reloads only swap the new cursor into that adapter.
        if (rvImages.getAdapter() == null) {
            mAdapter = new MarketingImagesAdapter(getContext(), images);
            mAdapter.setDownloadListener(this);
            rvImages.setAdapter(mAdapter);
        } else {
            mAdapter.changeCursor(images);
        }

    }

    @Override
    public void startDownload(NodeInfo mediaData) {
        if (!CommonUtil.isOnline(getContext())) {
            Utils.showToast(getContext(), R.string.no_network);
            return;
        } else if (getStatus(mediaData.getDownload_id()) == DownloadManager.STATUS_FAILED) {
            // From API level M, if write permission is missing, the permission is requested and
            // nothing is enqueued, so the user has to tap download again.
            if (checkPermissionWriteExtStorage(CHECK_PERMISSION_REQUEST_WRITE_STORAGE)) {
                String url = preference.getRootPath() + mediaData.getPath();
                String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
                request = new DownloadManager.Request(Uri.parse(CommonUtil.convertURL(url)));
                request.setTitle(fileName);
                request.setDescription(fileName);
                request.setDestinationInExternalFilesDir(getContext(), "VoltagePartners/Image", fileName);
                request.allowScanningByMediaScanner();
                // enqueue returns the new download id, which replaces the old one on the node
                // before the database row is updated.
                mediaData.setDownload_id(downloadManager.enqueue(request));
                if (dBhelper.updateDownloadId("media", mediaData) != 0) {
                    insertDownload("media", mediaData);
                    sendBroadcast(getContext(), DownloadReceiver.DOWNLOAD_ACTION, mediaData.getDownload_id());
                }
            }
        }
    }

    /**
     * Inserts a download row keyed by the node id when none exists, and otherwise updates the
     * existing row.
     */
    public void insertDownload(String table_type, NodeInfo node) {
        if (dBhelper.getDownloadCount(table_type, String.valueOf(node.getId())) == 0)
            dBhelper.insertDownload(table_type, node);
        else {
            dBhelper.updateDownload(table_type, node);
        }
    }

    @Override
    public void cancelDownload(long downloadId) {
        // Removing the download means later getStatus calls for this id find no row and report
        // failure, so the refreshed item offers download again.
        downloadManager.remove(downloadId);
        sendBroadcast(getContext(), DownloadReceiver.DOWNLOAD_ACTION, downloadId);
    }

    @Override
    public int getDownloadProgress(long downloadId) {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);
        Cursor c = downloadManager.query(q);
        int progress = 0;
        if (c.moveToFirst()) {
            int bytes_downloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int bytes_total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            // Multiplying by 100L first keeps the product in long range. For example, 30,000,000
            // of 60,000,000 bytes gives 3,000,000,000, which is past the int range, then 50. An
            // unknown total of -1 or 0 yields 0, as does an id with no row.
            progress = bytes_total > 0 ? (int) ((bytes_downloaded * 100L) / bytes_total) : 0;
        }
        if (c != null)
            c.close();
        return progress;
    }

    @Override
    public int getStatus(long downloadId) {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);
        Cursor c = downloadManager.query(q);
        int status;
        // An id with no DownloadManager row is reported as STATUS_FAILED, which startDownload and
        // the adapter's controls treat as not downloaded.
        if (c.moveToFirst()) {
            status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (c != null)
                c.close();
        } else {
            if (c != null)
                c.close();
            status = DownloadManager.STATUS_FAILED;
        }
        return status;
    }

    @Override
    public void shareContent(NodeInfo mediaData) {
        // getUriForDownloadedFile returns null unless the download finished successfully, so only
        // a completed file is shared. Otherwise an OK dialog is shown instead.
        Uri content = getDownloadUri(mediaData.getDownload_id());
        if (content != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text, mediaData.getShort_url()));
            sendIntent.setType("image/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, content);
            startActivity(Intent.createChooser(sendIntent, "Share image via..."));
        } else {
            CommonUtil.showOkDialog(getContext(), "", getString(R.string.share_content, "image", "sharing"));
        }
    }

    @Override
    public void openContent(NodeInfo mediaData) {
        // Like sharing, opening needs a finished download. The local file URI is passed to
        // BackActivity together with fragment_type "view_image".
        Uri content = getDownloadUri(mediaData.getDownload_id());
        if (content != null) {
            Intent intent = new Intent(getContext(), BackActivity.class);
            intent.putExtra("fragment_type", "view_image");
            intent.putExtra("uri", content);
            startActivity(intent);
        } else {
            CommonUtil.showOkDialog(getContext(), "", getString(R.string.view_content, "image", "viewing"));
        }
    }

    @Override
    public Uri getDownloadUri(long downloadId) {
        return downloadManager.getUriForDownloadedFile(downloadId);
    }

    /**
     * To check the write permission for the app
     *
     * @param requestCode request to write request
     * @return true if app have permission or false
     */
    private boolean checkPermissionWriteExtStorage(int requestCode) {
        boolean res = true;
        // Below API level M the check always passes, because res stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            res = false;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        return res;
    }


    /**
     * The intent carries the id as the download_id extra, but this fragment's own receiver reloads
     * the whole list whatever the id.
     */
    protected void sendBroadcast(Context context, String action, long downloadID) {
        Intent new_intent = new Intent();
        new_intent.setAction(action);
        new_intent.putExtra("download_id", downloadID);
        context.sendBroadcast(new_intent);
    }

    class GetImages extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Void... params) {
            // The query runs off the main thread, with the table name and the "image/" type passed
            // to DBHelper.
            return dBhelper.getAllMedias("media", "image/");
        }

        @Override
        protected void onPostExecute(Cursor images) {
            // onPostExecute runs on the main thread. If the fragment was detached in the meantime,
            // the cursor is closed here because no adapter will take it.
            if (isAdded()) {
                setImageAdapter(images);
            } else {
                images.close();
            }
        }
    }

    class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast starts a fresh query, so several broadcasts in a row run several
            // queries.
            new GetImages().execute();
        }
    }
}
