/*
 * Lists training documents from the local database and manages their files through the system
 * DownloadManager. GetDocuments loads a Cursor off the main thread, and setDocumentAdapter binds
 * it or swaps it into the existing adapter. The adapter calls back through the DownloadListener
 * methods to start, cancel, query, open and share downloads. startDownload and cancelDownload
 * broadcast DOWNLOAD_ACTION, and DownloadStatusReceiver reloads the whole list on that action.
 * That receiver is registered only between onResume and onPause, so broadcasts sent while paused
 * do not refresh the list.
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
import pw.com.miralia.adapter.TrainingDocumentAdapter;
import pw.com.miralia.custom.SpaceItemDecoration;
import pw.com.miralia.listener.DownloadListener;
import pw.com.miralia.listener.HomeListener;
import pw.com.miralia.model.NodeInfo;
import pw.com.miralia.receiver.DownloadReceiver;
import pw.com.miralia.util.CommonUtil;
import pw.com.miralia.util.DBHelper;
import pw.com.miralia.util.Preference;
import pw.com.miralia.util.Utils;

public class TrainingDocumentFragment extends BaseFragment implements DownloadListener {

    /**
     * Request code passed with the storage-permission prompt.
     */
    private static final int CHECK_PERMISSION_REQUEST_WRITE_STORAGE = 51;
    private RecyclerView rvDocuments;
    private LinearLayoutManager llm;
    private TrainingDocumentAdapter mAdapter;

    private SpaceItemDecoration itemDecoration;
    private DBHelper dBhelper;
    private Preference preference;
    /**
     * Holds the most recently built download request. Each startDownload replaces it.
     */
    private DownloadManager.Request request;
    private DownloadManager downloadManager;
    private DownloadStatusReceiver statusReceiver;

    public static TrainingDocumentFragment newInstance(String title, HomeListener homeListener) {
        TrainingDocumentFragment trainingDocumentFragment = new TrainingDocumentFragment();
        trainingDocumentFragment.setHomeListener(homeListener);
        Bundle args = new Bundle();
        args.putString("title", title);
        trainingDocumentFragment.setArguments(args);
        return trainingDocumentFragment;
    }

    @Override
    int getLayoutID() {
        return R.layout.fragment_training_document;
    }


    @Override
    public void onResume() {
        super.onResume();
        statusReceiver = new DownloadStatusReceiver();
        // A new receiver is registered on every resume and unregistered in onPause, so each pair
        // matches. Dropping the onPause call would leak the registration.
        getContext().registerReceiver(statusReceiver, new IntentFilter(DownloadReceiver.DOWNLOAD_ACTION));

        // Reloads only when attached and visible. Otherwise the list is refreshed later by the
        // receiver or a later resume.
        if (isAdded() && isVisible()) {
            new GetDocuments().execute();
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

        rvDocuments = (RecyclerView) root.findViewById(R.id.rv_documents);

        llm = new LinearLayoutManager(getContext());

        rvDocuments.setLayoutManager(llm);

        // With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so the spacing is 20
        // raw pixels and is not scaled by screen density.
        itemDecoration = new SpaceItemDecoration((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 20, getResources().getDisplayMetrics()), true);
        rvDocuments.addItemDecoration(itemDecoration);

    }

    //Adding value to respective adapter
    private void setDocumentAdapter(Cursor documents) {
        // The first load creates the adapter and sets this fragment as its download listener.
        // Later loads only hand the new cursor to the same adapter.
        if (rvDocuments.getAdapter() == null) {
            mAdapter = new TrainingDocumentAdapter(getContext(), documents);
            mAdapter.setDownloadListener(this);
            rvDocuments.setAdapter(mAdapter);
        } else {
            mAdapter.changeCursor(documents);
        }
    }


    @Override
    public void startDownload(NodeInfo mediaData) {

        // When offline, only a toast is shown. A download starts only if getStatus reports
        // STATUS_FAILED, which also covers ids DownloadManager has no record of. Pending, running
        // and finished downloads are therefore never enqueued again.
        if(!CommonUtil.isOnline(getContext())) {
            Utils.showToast(getContext(), R.string.no_network);
        }
        else if (getStatus(mediaData.getDownload_id()) == DownloadManager.STATUS_FAILED) {


            // If the permission is missing, the prompt is shown and this tap does nothing. The
            // user must tap again after granting it.
            if (checkPermissionWriteExtStorage(CHECK_PERMISSION_REQUEST_WRITE_STORAGE)) {

                String url = preference.getRootPath() + mediaData.getPath();
                String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());

                request = new DownloadManager.Request(Uri.parse(CommonUtil.convertURL(url)));

                request.setTitle(fileName);
                request.setDescription(fileName);

                // Saves into a fixed subfolder of the app's external files directory, using the
                // file's own name.
                request.setDestinationInExternalFilesDir(getContext(), "VoltagePartners/Image", fileName);
                request.allowScanningByMediaScanner();

                // The id returned by enqueue is stored on the node, so later getStatus and
                // getDownloadUri calls refer to this download.
                mediaData.setDownload_id(downloadManager.enqueue(request));

                // The download record is written and the refresh broadcast sent only when
                // updateDownloadId returns non-zero.
                if (dBhelper.updateDownloadId("training", mediaData) != 0) {
                    insertDownload("training", mediaData);
                    sendBroadcast(getContext(), DownloadReceiver.DOWNLOAD_ACTION, mediaData.getDownload_id());
                }
            }
        }


    }

    /**
     * Inserts a download row when none exists for this node id in the table, and otherwise updates
     * it, so repeated downloads do not duplicate rows.
     */
    public void insertDownload(String table_type, NodeInfo node) {
        if(dBhelper.getDownloadCount(table_type, String.valueOf(node.getId())) == 0)
            dBhelper.insertDownload(table_type, node);
        else
            dBhelper.updateDownload(table_type, node);
    }


    @Override
    public void cancelDownload(long downloadId) {

        // Removing the download from DownloadManager makes later getStatus calls return
        // STATUS_FAILED, so the item can be downloaded again. The broadcast refreshes the list.
        downloadManager.remove(downloadId);

        sendBroadcast(getContext(), DownloadReceiver.DOWNLOAD_ACTION, downloadId);

    }

    @Override
    public int getDownloadProgress(long downloadId) {

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);

        Cursor c = downloadManager.query(query);
        int progress = 0;
        if (c.moveToFirst()) {
            // The byte counts are read as int, so files over about 2 GB would not be represented
            // correctly.
            int bytes_downloaded = c.getInt(c
                    .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int bytes_total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

            // Multiplying by 100L keeps the product in long range. For example, 512 of 2048 bytes
            // gives 51200 / 2048 = 25. An unknown or zero total yields 0 instead of dividing by
            // zero.
            progress = bytes_total > 0 ? (int) ((bytes_downloaded * 100L) / bytes_total) : 0;
        }
        if (c != null) {
            c.close();
        }

        return progress;
    }

    @Override
    public int getStatus(long downloadId) {

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);

        int status;
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (c != null) {
                c.close();
            }
        } else {
            status = DownloadManager.STATUS_FAILED;
            if (c != null) {
                c.close();
            }

        }
        return status;
    }

    @Override
    public void shareContent(NodeInfo mediaData) {
        // getUriForDownloadedFile gives null unless the download finished successfully, so an
        // unfinished item shows a dialog instead.
        Uri uri = getDownloadUri(mediaData.getDownload_id());
        if (uri != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text, mediaData.getShort_url()));
            // Sends the downloaded file as an image stream together with a text built from the
            // item's short URL.
            sendIntent.setType("image/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(sendIntent, "Share image via..."));
        } else {
            CommonUtil.showOkDialog(getContext(), "", getString(R.string.share_content, "document", "sharing"));
        }

    }

    @Override
    public void openContent(NodeInfo mediaData) {
        // Opens the file only when a finished download exists. Otherwise a dialog explains that
        // the document must be downloaded first.
        Uri uri = getDownloadUri(mediaData.getDownload_id());
        if (uri != null) {
            Utils.openFile(getContext(), uri);
        } else {
            CommonUtil.showOkDialog(getContext(), "", getString(R.string.view_content, "document", "viewing"));
        }
    }

    @Override
    public Uri getDownloadUri(long downloadId) {
        return downloadManager.getUriForDownloadedFile(downloadId);
    }

    /**
     * Runs the database query on a background thread and delivers the Cursor on the main thread.
     * If the fragment has detached by then, the cursor is closed instead of bound, so it is not
     * leaked.
     */
    class GetDocuments extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Void... params) {

            return dBhelper.getAllTrainings("training", "video/");
        }

        @Override
        protected void onPostExecute(Cursor documents) {
            if (isAdded()) {
                setDocumentAdapter(documents);
            } else {
                documents.close();
            }
        }
    }

    /**
     * Below Android M the permission is granted at install time, so this returns true. From M on
     * it returns false and shows the system prompt when the permission is not granted.
     */
    private boolean checkPermissionWriteExtStorage(int requestCode) {

        boolean res = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                res = false;
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        return res;
    }

    /**
     * The broadcast carries the id under "download_id". The receiver in this fragment ignores the
     * id and reloads the whole list.
     */
    protected void sendBroadcast(Context context, String action, long downloadID) {

        Intent new_intent = new Intent();
        new_intent.setAction(action);
        new_intent.putExtra("download_id", downloadID);

        context.sendBroadcast(new_intent);

    }

    class DownloadStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each matching broadcast starts a fresh query, even if one is already running.
            new GetDocuments().execute();
        }
    }


}
