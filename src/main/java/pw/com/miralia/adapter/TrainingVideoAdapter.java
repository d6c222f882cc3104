/*
 * Binds cursor rows of media records to list items that show a title, a thumbnail and download
 * controls. onBindViewHolder turns the current cursor row into a NodeInfo with getMedia and hands
 * it to the holder. The holder tags every button with that NodeInfo and posts a runnable that asks
 * the DownloadListener for the download's status and file URI. Every user action is forwarded to
 * the listener given through setDownloadListener, so it must be set before the first posted
 * runnable runs or a click arrives.
 */
package pw.com.miralia.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import pw.com.miralia.R;
import pw.com.miralia.listener.DownloadListener;
import pw.com.miralia.model.NodeInfo;
import pw.com.miralia.util.Preference;

/**
 * Adapter to display videos in training and events
 */

public class TrainingVideoAdapter extends CursorRecycleViewAdapter<TrainingVideoAdapter.MyViewHolder> {
    private Context context;
    private Preference preference;
    private DownloadListener downloadListener;

    /**
     * The cursor goes to the base adapter, and the Preference instance supplies the root path used
     * to build thumbnail URLs.
     */
    public TrainingVideoAdapter(Context context, Cursor cursor) {
        super(cursor);
        this.context = context;
        preference = Preference.getPreference(context);

    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    @Override
    public TrainingVideoAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_videos, parent, false);
        return new TrainingVideoAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final TrainingVideoAdapter.MyViewHolder holder, Cursor cursor, final int position) {
        holder.bindData(getMedia(cursor));
    }

    /**
     * Reads the row at the cursor's current position by column name. id, status and download_id
     * are read as strings and parsed, so a null or non-numeric value in any of them throws
     * NumberFormatException.
     */
    public NodeInfo getMedia(Cursor c) {
        NodeInfo mediaData = new NodeInfo();

        mediaData.setId(Integer.parseInt(c.getString(c.getColumnIndex("id"))));
        mediaData.setTitle(c.getString(c.getColumnIndex("title")));
        mediaData.setBody(c.getString(c.getColumnIndex("body")));
        mediaData.setStatus(Integer.parseInt(c.getString(c.getColumnIndex("status"))));
        mediaData.setDownload_id(Integer.parseInt(c.getString(c.getColumnIndex("download_id"))));
        mediaData.setMime_type(c.getString(c.getColumnIndex("mime_type")));
        mediaData.setShort_url(c.getString(c.getColumnIndex("short_url")));
        mediaData.setPath(c.getString(c.getColumnIndex("path")));
        mediaData.setUpdated(c.getString(c.getColumnIndex("updated")));
        mediaData.setCreated(c.getString(c.getColumnIndex("created")));
        return mediaData;
    }

    /**
     * Holds one item's views and serves as the click listener for all six image views. onClick
     * reads the bound NodeInfo back from view tags rather than from a field.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Handler handler;
        private TextView tv_video_title;
        private ImageView imgVideo, imgPlay, imgDownload, imgView, imgCancel, imgShare;
        private ProgressBar progressDownload;
        private Runnable runnable;
        private int PROGRESS_DELAY = 1000;
        private Runnable downloadProgress;

        public MyViewHolder(View view) {
            super(view);
            imgPlay = (ImageView) view.findViewById(R.id.img_play);
            tv_video_title = (TextView) view.findViewById(R.id.tv_video_title);
            imgVideo = (ImageView) view.findViewById(R.id.img_video);
            imgDownload = (ImageView) view.findViewById(R.id.img_download);
            imgView = (ImageView) view.findViewById(R.id.img_view);
            imgCancel = (ImageView) view.findViewById(R.id.img_cancel);
            imgShare = (ImageView) view.findViewById(R.id.img_share);
            progressDownload = (ProgressBar) view.findViewById(R.id.progress_download);

            // Handler() attaches to the Looper of the thread that creates the holder. RecyclerView
            // creates holders on the main thread, so posted runnables touch the views there.
            handler = new Handler();
        }

        public void bindData(final NodeInfo mediaData) {

            // Every button carries the same NodeInfo as its tag, so onClick recovers the right
            // item for whichever view was tapped, even after the holder is rebound to another row.
            imgDownload.setTag(mediaData);
            imgPlay.setTag(mediaData);
            imgView.setTag(mediaData);
            imgCancel.setTag(mediaData);
            imgShare.setTag(mediaData);

            // Shows download state and a thumbnail: the downloaded file if DownloadManager has
            // one, otherwise a resized PNG next to the remote file. For example, path "videos/My
            // Clip.mp4" becomes "<root>videos/resized/My_Clip.png". The URL must contain a '/', or
            // substring throws; a file name without '.' is kept whole.
            runnable = new Runnable() {
                @Override
                public void run() {
                    setVisibility(downloadListener.getStatus(mediaData.getDownload_id()));
                    Uri imgUri = downloadListener.getDownloadUri(mediaData.getDownload_id());
                    String url = preference.getRootPath() + mediaData.getPath();
                    String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
                    String fileNameWithoutExtn = fileName.lastIndexOf('.') < 0 ? fileName : fileName.substring(0, fileName.lastIndexOf('.'));
                    String urlName = url.substring(0, url.lastIndexOf('/'));
                    url = urlName + "/resized/" + fileNameWithoutExtn.replace(" ","_") + ".png";
                    Glide.with(itemView.getContext())
                            .load(imgUri != null ? imgUri : url)
                            .placeholder(R.drawable.ic_video_thumb)
                            .into(imgVideo);
                }
            };

            // Posting defers the status query and the Glide load until after bindData has
            // returned, instead of running them inside the bind.
            handler.post(runnable);
            tv_video_title.setText(mediaData.getTitle());
            imgDownload.setOnClickListener(this);
            imgPlay.setOnClickListener(this);
            imgView.setOnClickListener(this);
            imgCancel.setOnClickListener(this);
            imgShare.setOnClickListener(this);
            imgVideo.setOnClickListener(this);

        }


        /**
         * Maps a DownloadManager status to the controls. Successful shows view and play, and
         * failed shows download and play. Every other status, such as pending, running or paused,
         * shows the progress bar and cancel. With MarketingImagesFragment as the listener, an id
         * unknown to DownloadManager reports STATUS_FAILED, so a never-downloaded item falls into
         * the failed case and offers download.
         */
        public void setVisibility(int status) {
            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    imgDownload.setVisibility(View.GONE);
                    imgView.setVisibility(View.VISIBLE);
                    imgPlay.setVisibility(View.VISIBLE);
                    progressDownload.setVisibility(View.GONE);
                    imgCancel.setVisibility(View.GONE);
                    break;
                case DownloadManager.STATUS_FAILED:
                    imgDownload.setVisibility(View.VISIBLE);
                    imgView.setVisibility(View.GONE);
                    imgPlay.setVisibility(View.VISIBLE);
                    progressDownload.setVisibility(View.GONE);
                    imgCancel.setVisibility(View.GONE);
                    break;
                default:
                    imgDownload.setVisibility(View.GONE);
                    imgView.setVisibility(View.GONE);
                    imgPlay.setVisibility(View.VISIBLE);
                    progressDownload.setVisibility(View.VISIBLE);
                    imgCancel.setVisibility(View.VISIBLE);
                    break;
            }
        }


        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_share:
                    final NodeInfo mediaData = (NodeInfo) v.getTag();
                    downloadListener.shareContent(mediaData);
                    break;
                case R.id.img_view:
                    final NodeInfo Data = (NodeInfo) v.getTag();
                    downloadListener.openContent(Data);
                    break;
                case R.id.img_cancel:
                    final NodeInfo Data1 = (NodeInfo) v.getTag();
                    downloadListener.cancelDownload(Data1.getDownload_id());
                    break;
                case R.id.img_download:
                    NodeInfo mediaData1 = (NodeInfo) v.getTag();
                    downloadListener.startDownload(mediaData1);
                    break;
                case R.id.img_video:
                    // imgVideo never receives a tag, so a thumbnail tap reads imgView's tag
                    // instead. That tag holds the same NodeInfo, so the tap opens the item like
                    // the view button.
                    NodeInfo mediaData2 = (NodeInfo) imgView.getTag();
                    downloadListener.openContent(mediaData2);
                    break;
                case R.id.img_play:
                    NodeInfo mediaData3 = (NodeInfo) v.getTag();
                    downloadListener.openContent(mediaData3);
                    break;

            }
        }
    }
}
