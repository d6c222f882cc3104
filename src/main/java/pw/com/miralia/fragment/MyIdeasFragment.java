/*
 * Lets the user download the links embedded in two text views by tapping the image beside each
 * one. A tap on an image reads every URLSpan from its paired text view. For each link it checks
 * the storage write permission and enqueues a DownloadManager request that saves the file under
 * the public Downloads folder. The text views also route taps to onClick, but their ids match no
 * case, so those taps do nothing. The id returned by each enqueue is not kept.
 */
package pw.com.miralia.fragment;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pw.com.miralia.R;
import pw.com.miralia.listener.HomeListener;
import pw.com.miralia.util.CommonUtil;

/**
 * Fragment for ideas
 * Downloads the files linked in the Interview and Idea texts
 */
public class MyIdeasFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code passed to requestPermissions when the storage write permission is missing.
     */
    private static final int CHECK_PERMISSION_REQUEST_WRITE_STORAGE = 51;
    private TextView tvInterview;
    private TextView tvIdea;
    private ImageView imgInterview;
    private ImageView imgIdea;
    /**
     * Rebuilt on every startDownload call, so it holds only the most recent request.
     */
    private DownloadManager.Request request;
    private DownloadManager downloadManager;

    /**
     * To attach the data
     *
     * @param title Title of the fragment
     */
    public static MyIdeasFragment newInstance(String title, HomeListener homeListener) {
        MyIdeasFragment mContentFragment = new MyIdeasFragment();
        mContentFragment.setHomeListener(homeListener);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        mContentFragment.setArguments(bundle);
        return mContentFragment;
    }

    @Override
    int getLayoutID() {
        return R.layout.fragment_my_ideas;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getHomeListener().setTitle(getArguments().getString("title"));
    }

    @Override
    void initialize() {
        tvInterview = (TextView) root.findViewById(R.id.tv_interview);
        tvIdea = (TextView) root.findViewById(R.id.tv_idea);
        imgInterview = (ImageView) root.findViewById(R.id.img_interview);
        imgIdea = (ImageView) root.findViewById(R.id.img_idea);

        tvInterview.setOnClickListener(this);
        tvIdea.setOnClickListener(this);
        imgInterview.setOnClickListener(this);
        imgIdea.setOnClickListener(this);
    }

    /**
     * Start to download
     *
     * @param url - url to download
     */
    private void startDownload(String url) {
        // The file name is the text after the last slash: a url ending in "docs/plan.pdf" gives
        // "plan.pdf", and a url ending in "/" gives an empty name.
        String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
        // The DownloadManager is looked up again on each call rather than once in initialize.
        downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        request = new DownloadManager.Request(Uri.parse(CommonUtil.convertURL(url)));
        request.setTitle(fileName);
        request.setDescription(fileName);
        // The system notification stays visible while downloading and remains after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The public Downloads directory is used with a fixed subfolder prefix before the file
        // name.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "VoltagePartners/Ideas/" + fileName);

        request.allowScanningByMediaScanner();
        // The returned id is discarded, so this fragment cannot later query or cancel the
        // download.
        downloadManager.enqueue(request);

    }

    @Override
    public void onClick(View v) {
        URLSpan[] urlSpans;
        switch (v.getId()) {
            case R.id.img_interview:

                // getUrls returns the link spans in the text; with no links the loop does nothing.
                urlSpans = tvInterview.getUrls();
                for (URLSpan urlSpan : urlSpans) {
                    // The permission is checked before each link; while it is missing, no link is
                    // downloaded on this tap and a permission request is raised instead.
                    if(checkPermissionWriteExtStorage(CHECK_PERMISSION_REQUEST_WRITE_STORAGE)) {
                        startDownload(urlSpan.getURL());
                    }
                }
                break;
            case R.id.img_idea:

                // This branch works the same way as the interview branch, but reads the links from
                // the idea text.
                urlSpans = tvIdea.getUrls();
                for (URLSpan urlSpan : urlSpans) {
                    if(checkPermissionWriteExtStorage(CHECK_PERMISSION_REQUEST_WRITE_STORAGE)) {
                        startDownload(urlSpan.getURL());
                    }
                }
                break;

        }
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
                // reports false for the current tap.
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        checkPermission);
            }
        }
        return res;
    }

}
