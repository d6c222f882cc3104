/*
 * Turns each cursor row into a NodeInfo and shows it as an image card with download, view, share
 * and cancel buttons. onBindViewHolder reads the row through getMedia and passes it to the
 * holder's bindData. bindData tags each button with that NodeInfo and posts a runnable that asks
 * the DownloadListener for the download's status and URI. The status picks which buttons and
 * whether the progress bar show. Clicks hand the tagged NodeInfo back to the listener to start,
 * open, share or cancel. setDownloadListener must be called before rows bind or are clicked,
 * because the runnable and onClick call the listener without a null check.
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

public class MarketingImagesAdapter extends CursorRecycleViewAdapter<MarketingImagesAdapter.MyViewHolder> {


private Context context;
        /**
         * Supplies the root folder that goes before a row's relative path when the listener has no
         * URI for the download.
         */
        private Preference preference;
/**
 * Receives every button action and answers the status and URI queries; it is null until
 * setDownloadListener runs.
 */
private DownloadListener downloadListener;

public MarketingImagesAdapter(Context context,Cursor cursor) {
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
        // id, status and download_id are stored as strings and parsed here, so a null or
        // non-numeric value in any of them throws NumberFormatException and the bind fails.
        mediaData.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
        // Text columns are copied as they are, so a null column gives a null field.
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
 * Holds one card's views and is the click listener for all five clickable views, which onClick
 * tells apart by view id.
 */
public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private ImageView imgImage, imgDownload, imgShare, imgView, imgCancel;
    private TextView tv_image_title;
    /**
     * Made with the no-argument constructor, so it posts to the looper of the thread that built
     * the holder, the one onCreateViewHolder runs on.
     */
    private android.os.Handler handler;

    private Runnable runnable;
    private ProgressBar progressDownload;

    public MyViewHolder(View view) {
        super(view);
        imgImage = (ImageView) view.findViewById(R.id.img_image);
        imgDownload = (ImageView) view.findViewById(R.id.img_download);
        imgShare = (ImageView) view.findViewById(R.id.img_share);
        imgView = (ImageView) view.findViewById(R.id.img_view);
        tv_image_title = (TextView) view.findViewById(R.id.tv_image_title);
        progressDownload = (ProgressBar) view.findViewById(R.id.progress_download);
        imgCancel = (ImageView) view.findViewById(R.id.img_cancel);
        handler = new android.os.Handler();

    }

    public void bindData(final NodeInfo mediaData) {

        // The tags carry the current row to onClick, so a recycled holder acts on the row it shows
        // now and not on the row it was first bound to.
        imgDownload.setTag(mediaData);
        imgView.setTag(mediaData);
        imgShare.setTag(mediaData);
        imgCancel.setTag(mediaData);

        // Reads this row through the final parameter. It sets the buttons from the download's
        // status. It then loads the downloaded file if the listener returns a URI, and otherwise
        // the root path joined to the row's path, with a placeholder until Glide finishes.
        runnable = new Runnable() {
            @Override
            public void run() {
                setVisibility(downloadListener.getStatus(mediaData.getDownload_id()));
                Uri imgUri = downloadListener.getDownloadUri(mediaData.getDownload_id());
                Glide.with(itemView.getContext())
                        .load(imgUri != null ? imgUri : preference.getRootPath() + mediaData.getPath())
                        .placeholder(R.drawable.ic_image_thumb)
                        .into(imgImage);
            }
        };

        // Posting delays the status lookup and image load until after bindData returns, and runs
        // them on the handler's thread.
        handler.post(runnable);


        tv_image_title.setText(mediaData.getTitle());

        imgDownload.setOnClickListener(this);
        imgView.setOnClickListener(this);
        imgShare.setOnClickListener(this);
        imgCancel.setOnClickListener(this);
        imgImage.setOnClickListener(this);
    }

    /**
     * For example, STATUS_SUCCESSFUL shows view and share and hides download, progress and cancel.
     * STATUS_FAILED shows download and share. Any other value, such as pending or running, shows
     * progress and cancel. Share is visible in all three cases.
     */
    public void setVisibility(int status) {
        switch (status) {
            case DownloadManager.STATUS_SUCCESSFUL:
                imgDownload.setVisibility(View.GONE);
                imgView.setVisibility(View.VISIBLE);
                imgShare.setVisibility(View.VISIBLE);
                progressDownload.setVisibility(View.GONE);
                imgCancel.setVisibility(View.GONE);
                break;
            case DownloadManager.STATUS_FAILED:
                imgDownload.setVisibility(View.VISIBLE);
                imgView.setVisibility(View.GONE);
                imgShare.setVisibility(View.VISIBLE);
                progressDownload.setVisibility(View.GONE);
                imgCancel.setVisibility(View.GONE);
                break;
            default:
                imgDownload.setVisibility(View.GONE);
                imgView.setVisibility(View.GONE);
                imgShare.setVisibility(View.VISIBLE);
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
                // Cancel passes only the download id, not the whole NodeInfo.
                downloadListener.cancelDownload(mediaData3.getDownload_id());
                break;
            // The image view has no tag, so this reads the one on imgView, which bindData set to
            // the same NodeInfo; tapping the picture acts like the view button.
            case R.id.img_image:
                mediaData1 = (NodeInfo) imgView.getTag();
                downloadListener.openContent(mediaData1);
                break;
        }
    }
}


}
