/*
 * A single process-wide SQLiteOpenHelper, built once by getInstance, that creates three tables on
 * first open at schema version 1. Sync writes go through saveNodes, one transaction per list. The
 * list queries select rows by mime_type prefix, ordered by id. Each node's download id is kept
 * both in the node's own row and in the downloads table, keyed by table name and node id. Callers
 * name the table as a string; the node methods take "media" or "training".
 */
package pw.com.miralia.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import pw.com.miralia.model.NodeInfo;

/**
 * The local copy of the server's nodes: the tables "media" (marketing videos and images) and
 * "training" (training videos and documents), and the downloads started for their nodes.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Both node tables share this column list, so a change here changes both. Rows inserted by
     * saveNodes, which omits download_id, start with download_id 0.
     */
    private static final String NODE_COLUMNS = "(id INTEGER PRIMARY KEY, title TEXT, body TEXT, "
            + "status INTEGER NOT NULL DEFAULT 0, download_id INTEGER NOT NULL DEFAULT 0, mime_type TEXT, "
            + "short_url TEXT, path TEXT, updated TEXT, created TEXT)";

    private static DBHelper instance;

    private DBHelper(Context context) {
        super(context, "miralia.db", null, 1);
    }

    /**
     * synchronized so that SyncTask's background thread and the main thread cannot each build a
     * helper. The application context keeps the singleton from holding on to an activity.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE media " + NODE_COLUMNS);
        db.execSQL("CREATE TABLE training " + NODE_COLUMNS);
        // The composite key allows one row per node of each table. An insert for a pair already
        // stored is rejected, with SQLiteDatabase.insert returning -1, so updateDownload is the
        // way to change such a row.
        db.execSQL("CREATE TABLE downloads (table_type TEXT NOT NULL, node_id INTEGER NOT NULL, "
                + "download_id INTEGER NOT NULL, PRIMARY KEY (table_type, node_id))");
    }

    /**
     * Empty: with no migration written, a higher version number would leave the existing tables
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the nodes of one table; a node already stored is updated in place and keeps its
     * download_id.
     */
    public void saveNodes(String table, List<NodeInfo> nodes) {
        if (nodes == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (NodeInfo node : nodes) {
                ContentValues values = new ContentValues();
                values.put("title", node.getTitle());
                values.put("body", node.getBody());
                values.put("status", node.getStatus());
                values.put("mime_type", node.getMime_type());
                values.put("short_url", node.getShort_url());
                values.put("path", node.getPath());
                values.put("updated", node.getUpdated());
                values.put("created", node.getCreated());
                // Update first and insert only when no row matched, so an existing row keeps its
                // download_id. For example, node 5, stored with download_id 42, still has 42 after
                // a sync changes its title.
                if (db.update(table, values, "id = ?", new String[]{String.valueOf(node.getId())}) == 0) {
                    values.put("id", node.getId());
                    db.insert(table, null, values);
                }
            }
            // Without this mark, endTransaction rolls everything back, so an exception on any node
            // discards the whole list.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The rows whose mime_type starts with the prefix, such as "video/" or "image/".
     */
    public Cursor getAllMedias(String table, String mimePrefix) {
        // The prefix is bound and '%' is appended in SQL, so "video/" becomes the pattern video/%.
        // SQLite's LIKE ignores ASCII case. A row with a null mime_type matches neither this query
        // nor getAllTrainings.
        return getReadableDatabase().query(table, null, "mime_type LIKE ? || '%'", new String[]{mimePrefix},
                null, null, "id");
    }

    /**
     * The rows whose mime_type does not start with the prefix: the training documents.
     */
    public Cursor getAllTrainings(String table, String mimePrefix) {
        // With "video/" this returns every non-video row of the table, which includes images if
        // the table holds any.
        return getReadableDatabase().query(table, null, "mime_type NOT LIKE ? || '%'", new String[]{mimePrefix},
                null, null, "id");
    }

    /**
     * Stores the node's new download_id; returns the number of rows changed.
     */
    public int updateDownloadId(String table, NodeInfo node) {
        ContentValues values = new ContentValues();
        values.put("download_id", node.getDownload_id());
        // Returns 0 when no row has the node's id; nothing is stored in that case.
        return getWritableDatabase().update(table, values, "id = ?", new String[]{String.valueOf(node.getId())});
    }

    public int getDownloadCount(String tableType, String nodeId) {
        // By the primary key the count is 0 or 1, which lets a caller choose between
        // insertDownload and updateDownload.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "downloads",
                "table_type = ? AND node_id = ?", new String[]{tableType, nodeId});
    }

    public void insertDownload(String tableType, NodeInfo node) {
        ContentValues values = new ContentValues();
        values.put("table_type", tableType);
        values.put("node_id", node.getId());
        values.put("download_id", node.getDownload_id());
        getWritableDatabase().insert("downloads", null, values);
    }

    public void updateDownload(String tableType, NodeInfo node) {
        ContentValues values = new ContentValues();
        values.put("download_id", node.getDownload_id());
        getWritableDatabase().update("downloads", values, "table_type = ? AND node_id = ?",
                new String[]{tableType, String.valueOf(node.getId())});
    }
}
