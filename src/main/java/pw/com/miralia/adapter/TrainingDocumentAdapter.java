/*
 * Builds a NodeInfo from each cursor row in getMedia and hands it to the holder's bindData.
 * bindData tags the controls with the row and posts a runnable to the holder's handler. When the
 * runnable runs, it asks the DownloadListener for the status, which goes to setVisibility, and
 * loads imgImage from the listener's URI or from the preference's root path plus the row's path.
 * onClick sends the tagged NodeInfo back to the listener, so the listener must be set before
 * binding or clicks.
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

/**
 * Lists documents with the shared item_images layout and a fixed document icon. The holder wires
 * download, view, share, cancel and the image; the row's status drives download, view, progress
 * and cancel. Set the download listener before binding.
 */
public class TrainingDocumentAdapter extends CursorRecycleViewAdapter<TrainingDocumentAdapter.MyViewHolder>{

    private Context context;
    /**
     * Supplies the root folder used to build a local path when the listener has no URI for the
     * download.
     */
    private Preference preference;
    /**
     * Receives the button actions and the status and URI lookups; it is null until
     * setDownloadListener runs.
     */
    private DownloadListener downloadListener;


    public TrainingDocumentAdapter(Context context,Cursor cursor) {
        super(cursor);
        this.context = context;
        preference = Preference.getPreference(context);
    }


    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_images, parent, false);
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
        // throws NumberFormatException and the bind fails.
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
     * Holds one row's views and is the click listener for every view it wires, which onClick tells
     * apart by view id.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView  imgDownload, imgView, imgCancel, imgIcon, imgImage, imgShare;
        private TextView tv_image_title;
        /**
         * Made with the no-argument constructor, so it posts to the looper of the thread that
         * created the holder.
         */
        private android.os.Handler handler;

        private Runnable runnable;
        private ProgressBar progressDownload;

        public MyViewHolder(View view) {
            super(view);

            imgIcon = (ImageView) view.findViewById(R.id.img_icon);
            imgImage = (ImageView) view.findViewById(R.id.img_image);

            imgDownload = (ImageView) view.findViewById(R.id.img_download);
            imgView = (ImageView) view.findViewById(R.id.img_view);
            tv_image_title = (TextView) view.findViewById(R.id.tv_image_title);
            progressDownload = (ProgressBar) view.findViewById(R.id.progress_download);
            imgCancel = (ImageView) view.findViewById(R.id.img_cancel);
            imgShare = (ImageView) view.findViewById(R.id.img_share);
            handler = new android.os.Handler();

            // Set once per holder rather than per bind, because the icon is the same for every row
            // and is kept when the holder is recycled.
            imgIcon.setImageResource(R.drawable.ic_doc);

        }

        public void bindData(final NodeInfo mediaData) {

            // The tags carry the current row to onClick; imgImage is not tagged, so its click
            // reads imgView's tag.
            imgDownload.setTag(mediaData);
            imgView.setTag(mediaData);
            imgCancel.setTag(mediaData);
            imgShare.setTag(mediaData);


            // Captures the final mediaData, so each posted runnable works on the row it was bound
            // with, and uses the document placeholder until Glide loads.
            runnable= new Runnable() {
                @Override
                public void run() {
                    setVisibility(downloadListener.getStatus(mediaData.getDownload_id()));
                    Uri imgUri = downloadListener.getDownloadUri(mediaData.getDownload_id());
                    Glide.with(itemView.getContext())
                            .load(imgUri != null ? imgUri : preference.getRootPath() + mediaData.getPath())
                            .placeholder(R.drawable.ic_doc_thumb)
                            .into(imgImage);

                }
            };

            // Posting delays the status lookup and load until after bindData returns.
            handler.post(runnable);


            // The title is set at once, before the posted runnable runs.
            tv_image_title.setText(mediaData.getTitle());

            imgDownload.setOnClickListener(this);
            imgView.setOnClickListener(this);
            imgCancel.setOnClickListener(this);
            imgShare.setOnClickListener(this);
            imgImage.setOnClickListener(this);
        }

        /**
         * Only SUCCESSFUL and FAILED are singled out. Any other value shows progress and cancel.
         * The share button stays as the layout shows it.
         */
        public void setVisibility(int status){
            // For example, a status such as STATUS_RUNNING reaches the default branch, which hides
            // download and view and shows the progress bar and cancel.
            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    imgDownload.setVisibility(View.GONE);
                    imgView.setVisibility(View.VISIBLE);
                    progressDownload.setVisibility(View.GONE);
                    imgCancel.setVisibility(View.GONE);
                    break;
                case DownloadManager.STATUS_FAILED:
                    imgDownload.setVisibility(View.VISIBLE);
                    imgView.setVisibility(View.GONE);
                    progressDownload.setVisibility(View.GONE);
                    imgCancel.setVisibility(View.GONE);
                    break;
                default:
                    imgDownload.setVisibility(View.GONE);
                    imgView.setVisibility(View.GONE);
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
                    // Cancel passes only the download id to the listener, not the whole NodeInfo.
                    downloadListener.cancelDownload(mediaData3.getDownload_id());
                    break;
                // Reads imgView's tag, which bindData set to the same NodeInfo, so tapping the
                // image opens the content like the view button.
                case R.id.img_image:
                    mediaData1 = (NodeInfo) imgView.getTag();
                    downloadListener.openContent(mediaData1);
                    break;
            }

        }
    }
}
