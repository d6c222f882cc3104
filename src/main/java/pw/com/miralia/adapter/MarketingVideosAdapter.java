/*
 * Turns each cursor row into a NodeInfo and shows it as a video card with download, view, share,
 * cancel and play controls. onBindViewHolder builds the NodeInfo through getMedia, and the
 * holder's bindData tags the controls and posts a runnable. That runnable asks the
 * DownloadListener for the status, which sets the controls, and for a URI. It loads a thumbnail
 * from that URI or from a PNG path derived from the video's local path. Clicks return the tagged
 * NodeInfo to the listener. setDownloadListener must run before binding, since the runnable and
 * onClick call the listener without a null check.
 */
package pw.com.miralia.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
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

public class MarketingVideosAdapter extends CursorRecycleViewAdapter<MarketingVideosAdapter.MyViewHolder> {


    private  Context context;
    /**
     * Gives the root folder that the row's relative path is appended to before the thumbnail path
     * is derived.
     */
    private Preference preference;

    /**
     * Handles every control's action and the status and URI lookups; it is null until
     * setDownloadListener is called.
     */
    private DownloadListener downloadListener;

    public MarketingVideosAdapter(Context context,Cursor cursor) {
        super(cursor);
        this.context = context;
        preference = Preference.getPreference(context);

    }


    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_videos, parent, false);
        return new MyViewHolder(view);
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, Cursor cursor, int position) {
        NodeInfo mediaData = getMedia(cursor);
        holder.bindData(mediaData);
    }

    public NodeInfo getMedia(Cursor cursor){
        NodeInfo mediaData = new NodeInfo();
        // id, status and download_id are parsed from strings, so a null or non-numeric value
        // throws NumberFormatException and the bind fails; the other columns are copied as they
        // are.
        mediaData.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
        mediaData.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        mediaData.setBody(cursor.getString(cursor.getColumnIndex("body")));
        mediaData.setStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("status"))));
        mediaData.setDownload_id(Integer.parseInt(cursor.getString(cursor.getColumnIndex("download_id"))));
        mediaData.setMime_type(cursor.getString(cursor.getColumnIndex("mime_type")));
        mediaData.setShort_url(cursor.getString(cursor.getColumnIndex("short_url")));
        mediaData.setPath(cursor.getString(cursor.getColumnIndex("path")));
        mediaData.setUpdated(cursor.getString(cursor.getColumnIndex("updated")));
        mediaData.setCreated(cursor.getString(cursor.getColumnIndex("created")));
        return mediaData;
    }

    /**
     * Holds one card's views and handles clicks for all six clickable views, telling them apart by
     * view id in onClick.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imgVideo, imgDownload, imgShare, imgView,imgCancel,imgPlay;
        private TextView tv_video_title;
        /**
         * Built with the no-argument constructor, so posts run on the looper of the thread that
         * created the holder.
         */
        private android.os.Handler handler;

        private Runnable runnable;
        private ProgressBar progressDownload;

        public MyViewHolder(View view) {
            super(view);
            imgPlay = (ImageView) view.findViewById(R.id.img_play);
            tv_video_title = (TextView) view.findViewById(R.id.tv_video_title);
            imgVideo = (ImageView) view.findViewById(R.id.img_video);
            imgDownload = (ImageView) view.findViewById(R.id.img_download);
            imgShare = (ImageView) view.findViewById(R.id.img_share);
            imgView = (ImageView) view.findViewById(R.id.img_view);
            imgCancel = (ImageView) view.findViewById(R.id.img_cancel);
            progressDownload = (ProgressBar) view.findViewById(R.id.progress_download);
            handler = new android.os.Handler();


        }

        public void bindData(final NodeInfo mediaData) {

            // Tags pass the current row to onClick so a recycled holder acts on what it now shows;
            // imgVideo gets no tag and borrows imgView's in onClick.
            imgDownload.setTag(mediaData);
            imgShare.setTag(mediaData);
            imgPlay.setTag(mediaData);
            imgView.setTag(mediaData);
            imgCancel.setTag(mediaData);

            // Uses the final mediaData parameter, so each posted runnable keeps the row it was
            // bound with.
            runnable= new Runnable() {
                @Override
                public void run() {
                    setVisibility(downloadListener.getStatus(mediaData.getDownload_id()));
                    Uri imgUri = downloadListener.getDownloadUri(mediaData.getDownload_id());
                    // The thumbnail is a PNG in a "resized" folder beside the video
                    String path = preference.getRootPath() + mediaData.getPath();
                    // Worked example: root "/data/app" and path "/videos/My Clip.mp4" give path
                    // "/data/app/videos/My Clip.mp4", fileName "My Clip.mp4" and
                    // fileNameWithOutExt "My Clip". The two lines below then make
                    // "/data/app/videos/resized/My_Clip.png".
                    String fileName = path.substring(path.lastIndexOf('/') + 1, path.length());
                    // A file name without '.' is kept whole. The folder cut below throws on a
                    // path without '/', even when a download URI exists.
                    String fileNameWithOutExt = fileName.lastIndexOf('.') < 0 ? fileName : fileName.substring(0, fileName.lastIndexOf('.'));
                    // Keeps everything before the last '/', so the folder has no trailing slash,
                    // which is why "/resized/" starts with one.
                    String  paths = path.substring(0, path.lastIndexOf('/'));
                    // Only spaces become underscores; other characters in the name are kept as
                    // they are.
                    paths = paths + "/resized/" + fileNameWithOutExt.replace(" ", "_") + ".png";

                    // When the listener returns a URI, that URI is loaded and the derived PNG path
                    // goes unused, although it was still computed.
                    Glide.with(itemView.getContext())
                            .load(imgUri != null ? imgUri : paths)
                            .placeholder(R.drawable.ic_video_thumb)
                            .into(imgVideo);

                }
            };

            // Posting delays the status lookup and thumbnail load until bindData has returned.
            handler.post(runnable);


            tv_video_title.setText(mediaData.getTitle());
            imgDownload.setOnClickListener(this);
            imgShare.setOnClickListener(this);
            imgPlay.setOnClickListener(this);
            imgView.setOnClickListener(this);
            imgCancel.setOnClickListener(this);
            imgVideo.setOnClickListener(this);

        }

        /**
         * Play and share are visible in all three cases. Successful shows view, failed shows
         * download, and any other status shows progress and cancel.
         */
        public void setVisibility(int status){
            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    imgDownload.setVisibility(View.GONE);
                    imgView.setVisibility(View.VISIBLE);
                    imgShare.setVisibility(View.VISIBLE);
                    imgPlay.setVisibility(View.VISIBLE);
                    progressDownload.setVisibility(View.GONE);
                    imgCancel.setVisibility(View.GONE);
                    break;
                case DownloadManager.STATUS_FAILED:
                    imgDownload.setVisibility(View.VISIBLE);
                    imgView.setVisibility(View.GONE);
                    imgShare.setVisibility(View.VISIBLE);
                    imgPlay.setVisibility(View.VISIBLE);
                    progressDownload.setVisibility(View.GONE);
                    imgCancel.setVisibility(View.GONE);
                    break;
                default:
                    imgDownload.setVisibility(View.GONE);
                    imgView.setVisibility(View.GONE);
                    imgShare.setVisibility(View.VISIBLE);
                    imgPlay.setVisibility(View.VISIBLE);
                    progressDownload.setVisibility(View.VISIBLE);
                    imgCancel.setVisibility(View.VISIBLE);
                    break;

            }

        }


        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.img_download:
                    NodeInfo mediaData = (NodeInfo) view.getTag();
                    downloadListener.startDownload(mediaData);
                    break;
                case R.id.img_view:
                    NodeInfo mediaData1 = (NodeInfo) view.getTag();
                    downloadListener.openContent(mediaData1);
                    break;

                case R.id.img_share:
                    NodeInfo mediaData2 = (NodeInfo) view.getTag();
                    downloadListener.shareContent(mediaData2);
                    break;

                case R.id.img_cancel:
                    NodeInfo mediaData3 = (NodeInfo) view.getTag();
                    downloadListener.cancelDownload(mediaData3.getDownload_id());
                    break;
                // The video frame has no tag, so it reads imgView's, which holds the same
                // NodeInfo; tapping it opens the content.
                case R.id.img_video:
                    mediaData1 = (NodeInfo) imgView.getTag();
                    downloadListener.openContent(mediaData1);
                    break;
                // Play opens the content just like the view button.
                case R.id.img_play:
                    NodeInfo mediaData4 = (NodeInfo) view.getTag();
                    downloadListener.openContent(mediaData4);
                    break;

            }

        }
    }
}
