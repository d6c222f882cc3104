/*
 * Operations an adapter invokes to start, cancel, query, share and open media downloads, keyed by
 * NodeInfo or download id.
 */
package pw.com.miralia.listener;

import android.net.Uri;

import pw.com.miralia.model.NodeInfo;

public interface DownloadListener {
    void startDownload(NodeInfo mediaData);
    void cancelDownload(long downloadId);
    int getDownloadProgress(long downloadId);
    int getStatus(long downloadId);
    void shareContent(NodeInfo mediaData);
    void openContent(NodeInfo mediaData);
    Uri getDownloadUri(long downloadId);
}
