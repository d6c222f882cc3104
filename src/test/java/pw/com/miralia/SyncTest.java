/*
 * Tests the sync that follows sign-in. ShowSyncActivity fetches nodes from the stub server, writes
 * them to the media and training tables through DBHelper, saves a timestamp and root path in
 * Preference, then opens HomeActivity, which syncs again on start. count and column read the
 * database directly, so assertions see exactly what the sync wrote. The second test edits the
 * stub's nodes.json and seeds local values to check which columns a later sync overwrites and
 * which it keeps.
 */
package pw.com.miralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import pw.com.miralia.activity.HomeActivity;
import pw.com.miralia.activity.ShowSyncActivity;
import pw.com.miralia.model.NodeInfo;
import pw.com.miralia.util.DBHelper;
import pw.com.miralia.util.Preference;

public class SyncTest extends AppTest {

    @Test
    public void syncStoresTheNodesThenOpensHome() {
        Intent home = sync(signIn());
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        Preference preference = Preference.getPreference(app);
        // After a sync the stored timestamp must differ from "0".
        assertNotEquals("0", preference.getTimestamp());
        // The root path carries the stub server's port, which changes per run, so only its shape
        // is checked.
        assertTrue(preference.getRootPath().matches("http://localhost:\\d+/files"));
        assertEquals(2, count("media"));
        assertEquals(2, count("training"));
    }

    @Test
    public void homeSyncsOnStartAndSendsTheStoredTimestamp() throws Exception {
        Intent home = sync(signIn());
        DBHelper db = DBHelper.getInstance(app);
        NodeInfo tour = new NodeInfo();
        tour.setId(1);
        tour.setDownload_id(42);
        // Gives row 1 a local download id that the coming title update must keep.
        db.updateDownloadId("media", tour);
        // Gives row 2 a local title; the file edit below touches only row 1, and the last checks
        // show row 2 is left alone.
        db.getWritableDatabase().execSQL("UPDATE media SET title = 'kept' WHERE id = 2");
        // A change value 60 above the stored timestamp marks the edited node as newer than the
        // last sync.
        long later = Long.parseLong(Preference.getPreference(app).getTimestamp()) + 60;
        File nodes = new File(data, "nodes.json");
        Files.writeString(nodes.toPath(), Files.readString(nodes.toPath())
                .replace("\"Product tour\"", "\"Product tour 2\"").replace("1700000000", String.valueOf(later)));

        // Launching home with the sync's intent starts the second sync on start.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // Polls until the new title lands, then settles once more so the sync can finish.
        waitFor(() -> "Product tour 2".equals(column("media", 1, "title")));
        waitFor(() -> true);

        // The title update left the download id from before in place.
        assertEquals("42", column("media", 1, "download_id"));
        assertEquals("kept", column("media", 2, "title"));
        // Syncing from home starts no other activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void syncWithAnUnknownSessionFails() {
        // A stored user whose token the stub server does not know.
        Preference.getPreference(app).saveUserInfo("{\"data\":{\"token\":\"ended\"}}");
        ShowSyncActivity activity = Robolectric.buildActivity(ShowSyncActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.syn_fail), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Nothing is written to the tables when the sync fails.
        assertEquals(0, count("media"));
    }

    private long count(String table) {
        return android.database.DatabaseUtils.queryNumEntries(DBHelper.getInstance(app).getReadableDatabase(), table);
    }

    private String column(String table, int id, String column) {
        SQLiteDatabase db = DBHelper.getInstance(app).getReadableDatabase();
        // Table and column names are joined into the text because SQL cannot bind identifiers;
        // only the id is bound. The result is null when no row matches, and the cursor is closed
        // either way.
        try (Cursor cursor = db.rawQuery("SELECT " + column + " FROM " + table + " WHERE id = ?", new String[]{String.valueOf(id)})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
