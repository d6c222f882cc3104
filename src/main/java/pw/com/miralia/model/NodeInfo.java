/*
 * One class serves as both a row of the media or training table and the wrapper of the sync reply.
 * A node object leaves result and data unset, and a reply object leaves the node fields unset. The
 * field names follow DBHelper's NODE_COLUMNS (download_id, mime_type, short_url), and the getters
 * and setters are named after them.
 */
package pw.com.miralia.model;

import java.util.List;

/**
 * A node of the media or training table, and the reply of the sync call that carries them: the
 * encrypted result, and once decrypted the data with the status, the server's time, the root path
 * of the files and the changed nodes.
 */
public class NodeInfo {

    private String result;
    private SyncData data;

    private int id;
    private String title;
    private String body;
    private int status;
    /**
     * It stays 0, the column's default, until DBHelper.updateDownloadId stores a new value.
     * saveNodes never writes this column, so a sync does not reset it.
     */
    private long download_id;
    private String mime_type;
    private String short_url;
    private String path;
    /**
     * updated and created are kept as the text they arrive as, with no parsing here.
     */
    private String updated;
    private String created;

    public String getResult() {
        return result;
    }

    public SyncData getData() {
        return data;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getDownload_id() {
        return download_id;
    }

    public void setDownload_id(long download_id) {
        this.download_id = download_id;
    }

    public String getMime_type() {
        return mime_type;
    }

    public void setMime_type(String mime_type) {
        this.mime_type = mime_type;
    }

    public String getShort_url() {
        return short_url;
    }

    public void setShort_url(String short_url) {
        this.short_url = short_url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    /**
     * Either list may be null. saveNodes returns early on null, so a reply without one of the
     * lists leaves that table as it was.
     */
    public static class SyncData {
        private int status;
        private String ts_server;
        private String rootpath;
        private List<NodeInfo> media;
        private List<NodeInfo> training;

        public int getStatus() {
            return status;
        }

        public String getTs_server() {
            return ts_server;
        }

        public String getRootpath() {
            return rootpath;
        }

        public List<NodeInfo> getMedia() {
            return media;
        }

        public List<NodeInfo> getTraining() {
            return training;
        }
    }
}
