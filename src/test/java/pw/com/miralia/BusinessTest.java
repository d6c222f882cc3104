/*
 * Drives the My Business screen through the real sign-in and sync. Setup opens HomeActivity on the
 * intent sync returns, then taps the business tile, leaving MyBusinessFragment in business.
 * Helpers find pager pages among child fragments, read tab and row titles once shown, and wait for
 * a row's download controls to reach a given visibility. Download states are set through
 * Robolectric's DownloadManager shadow, and each list is expected to hold one row.
 */
package pw.com.miralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import pw.com.miralia.activity.BackActivity;
import pw.com.miralia.activity.HomeActivity;
import pw.com.miralia.activity.VideoViewActivity;
import pw.com.miralia.fragment.MarketingFragment;
import pw.com.miralia.fragment.MarketingImagesFragment;
import pw.com.miralia.fragment.MarketingVideosFragment;
import pw.com.miralia.fragment.MyBusinessFragment;
import pw.com.miralia.fragment.OperationsFragment;
import pw.com.miralia.fragment.TrainingDocumentFragment;
import pw.com.miralia.fragment.TrainingFragment;
import pw.com.miralia.fragment.TrainingVideoFragment;
import pw.com.miralia.util.DBHelper;
import pw.com.miralia.util.Preference;

public class BusinessTest extends AppTest {

    private HomeActivity home;
    private Fragment business;
    private DownloadManager downloads;

    @Before
    public void openBusiness() {
        // Granted before the activity starts, so the app finds the storage permission already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        home = Robolectric.buildActivity(HomeActivity.class, sync(signIn())).setup().get();
        // A condition that is already true still idles the main looper once, which runs the work
        // posted during setup.
        waitFor(() -> true);
        // The tile belongs to the fragment HomeActivity placed in main_frame. The click replaces
        // that fragment, so the next line polls until the frame holds MyBusinessFragment.
        home.getSupportFragmentManager().findFragmentById(R.id.main_frame).getView().findViewById(R.id.layout_business).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof MyBusinessFragment);
        business = home.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    private static <T extends Fragment> T page(Fragment parent, Class<T> type) {
        // Pager pages appear as child fragments only once the pager builds them, so this waits for
        // one of the type before taking the first match.
        waitFor(() -> parent.getChildFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        return type.cast(parent.getChildFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    private static String tabs(Fragment fragment) {
        TabLayout tabs = fragment.getView().findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(i > 0 ? "," : "").append(tabs.getTabAt(i).getText());
        }
        return titles.toString();
    }

    /** The list's rows once shown: each row's title. */
    private static String titles(Fragment list, int rows) {
        RecyclerView view = (RecyclerView) list.getView();
        // Waits for the exact row count, so a list showing more or fewer rows times out rather
        // than being compared. Each row's first TextView in drawing order is read as its title.
        waitFor(() -> view.getAdapter() != null && view.getChildCount() == rows);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < rows; i++) {
            titles.append(i > 0 ? "," : "").append(views(view.getChildAt(i), TextView.class).get(0).getText());
        }
        return titles.toString();
    }

    private static View row(Fragment list, int id) {
        // Always reads the first row; every list used here holds one.
        return ((RecyclerView) list.getView()).getChildAt(0).findViewById(id);
    }

    @Test
    public void tabsTakeTheTitlesOfTheirPages() {
        assertEquals("Training,Marketing,Operations", tabs(business));
        assertEquals("Videos,Documents", tabs(page(business, TrainingFragment.class)));
        assertEquals("Videos,Images", tabs(page(business, MarketingFragment.class)));
        ((TabLayout) business.getView().findViewById(R.id.tabs)).getTabAt(2).select();
        assertTrue(page(business, OperationsFragment.class).isAdded());
    }

    @Test
    public void eachListShowsTheRowsOfItsKind() {
        Fragment training = page(business, TrainingFragment.class);
        Fragment marketing = page(business, MarketingFragment.class);
        assertEquals("Welcome call", titles(page(training, TrainingVideoFragment.class), 1));
        assertEquals("Starter guide", titles(page(training, TrainingDocumentFragment.class), 1));
        assertEquals("Product tour", titles(page(marketing, MarketingVideosFragment.class), 1));
        assertEquals("Catalog cover", titles(page(marketing, MarketingImagesFragment.class), 1));

        // A video whose file name has no extension still shows, with a thumbnail of that name.
        ContentValues values = new ContentValues();
        // These paths have a space and no extension; the reopened lists must still show their
        // rows.
        values.put("path", "/media/videos/Product Tour");
        DBHelper.getInstance(app).getWritableDatabase().update("media", values, "id = ?", new String[]{"1"});
        values.put("path", "/training/videos/Welcome Call");
        DBHelper.getInstance(app).getWritableDatabase().update("training", values, "id = ?", new String[]{"1"});
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.my_business, 0);
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.main_frame) != business);
        Fragment reopened = home.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        assertEquals("Welcome call", titles(page(page(reopened, TrainingFragment.class), TrainingVideoFragment.class), 1));
        assertEquals("Product tour", titles(page(page(reopened, MarketingFragment.class), MarketingVideosFragment.class), 1));
    }

    private long downloadId(String table, String mime) {
        return downloadId(DBHelper.getInstance(app).getAllMedias(table, mime));
    }

    private static long downloadId(android.database.Cursor rows) {
        try (android.database.Cursor cursor = rows) {
            cursor.moveToFirst();
            // Reads the first matching row, the one with the lowest id. Try-with-resources closes
            // the cursor even when the read fails.
            return cursor.getLong(cursor.getColumnIndex("download_id"));
        }
    }

    private static void waitForControls(Fragment list, int... visibleIds) {
        waitFor(() -> {
            // All four controls are checked each round: the listed ones must be visible and the
            // others not, so the row's state has to match exactly.
            for (int id : new int[]{R.id.img_download, R.id.progress_download, R.id.img_cancel, R.id.img_view}) {
                boolean visible = java.util.Arrays.stream(visibleIds).anyMatch(v -> v == id);
                if ((row(list, id).getVisibility() == View.VISIBLE) != visible) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void videoDownloadCanBeCancelledOrCompletedThenSharedAndPlayed() {
        Fragment videos = page(page(business, TrainingFragment.class), TrainingVideoFragment.class);
        titles(videos, 1);
        waitForControls(videos, R.id.img_download);

        row(videos, R.id.img_download).performClick();
        // The request is looked up by the row's stored download_id. Its URI is the root path plus
        // the row's path, with the space encoded as %20.
        assertEquals(Preference.getPreference(app).getRootPath() + "/training/videos/Welcome%20Call.mp4", shadowOf(shadowOf(downloads).getRequest(downloadId("training", "video/"))).getUri().toString());
        waitForControls(videos, R.id.progress_download, R.id.img_cancel);
        row(videos, R.id.img_cancel).performClick();
        // Cancelling removes the request from DownloadManager, leaving no request at all.
        assertEquals(0, shadowOf(downloads).getRequestCount());
        waitForControls(videos, R.id.img_download);

        row(videos, R.id.img_download).performClick();
        long id = downloadId("training", "video/");
        // The second tap records the node once in the downloads table.
        assertEquals(1, DBHelper.getInstance(app).getDownloadCount("training", "1"));
        // Sets the state DownloadManager reports for this id from now on.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The system's event reaches the manifest's DownloadReceiver, which makes the list reload.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitForControls(videos, R.id.img_view);

        Uri file = downloads.getUriForDownloadedFile(id);
        row(videos, R.id.img_share).performClick();
        // Sharing starts a chooser, so the share intent is its EXTRA_INTENT. It carries the
        // downloaded file's URI and a text built with the row's short URL.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(file, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Watch this: http://localhost:8080/s/t1", share.getStringExtra(Intent.EXTRA_TEXT));
        row(videos, R.id.img_view).performClick();
        // A downloaded video plays from its local file URI, not from the server.
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(file, play.getData());
    }

    @Test
    public void contentNotDownloadedStreamsAVideoButAsksToDownloadAnImage() {
        Fragment marketing = page(business, MarketingFragment.class);
        Fragment videos = page(marketing, MarketingVideosFragment.class);
        titles(videos, 1);
        row(videos, R.id.img_play).performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        // A video that is not downloaded streams from the root path plus the row's path, here
        // unencoded with its space, and is started with content_type 3.
        assertEquals(Preference.getPreference(app).getRootPath() + "/media/videos/Product Tour.mp4", play.getDataString());
        assertEquals(3, play.getIntExtra("content_type", 0));

        Fragment images = page(marketing, MarketingImagesFragment.class);
        titles(images, 1);
        row(images, R.id.img_image).performClick();
        // An image must be downloaded before it can be viewed, so the tap only shows the
        // view_content message.
        assertEquals(app.getString(R.string.view_content, "image", "viewing"), dialogMessage());
    }

    @Test
    public void downloadedImageOpensInTheViewerAndDocumentInAViewerOrShared() {
        // Before any download: the first download's id is 0, the id of a row never downloaded.
        Fragment documents = page(page(business, TrainingFragment.class), TrainingDocumentFragment.class);
        titles(documents, 1);
        // Sharing a document that is not downloaded only shows the share_content message.
        row(documents, R.id.img_share).performClick();
        assertEquals(app.getString(R.string.share_content, "document", "sharing"), dialogMessage());
        Fragment marketing = page(business, MarketingFragment.class);
        Fragment images = page(marketing, MarketingImagesFragment.class);
        titles(images, 1);
        row(images, R.id.img_download).performClick();
        long id = downloadId("media", "image/");
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A downloaded image opens BackActivity with fragment_type view_image and the file's URI,
        // which BackActivity passes to a ViewImageFragment.
        row(images, R.id.img_image).performClick();
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(BackActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("view_image", view.getStringExtra("fragment_type"));
        assertEquals(downloads.getUriForDownloadedFile(id), view.getParcelableExtra("uri"));

        row(documents, R.id.img_download).performClick();
        // getAllTrainings with "video/" selects the document rows, so this reads the document's
        // download_id.
        long doc = downloadId(DBHelper.getInstance(app).getAllTrainings("training", "video/"));
        shadowOf(shadowOf(downloads).getRequest(doc)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        row(documents, R.id.img_view).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        // A downloaded document opens through a plain ACTION_VIEW on its file URI, the kind of
        // intent Utils.openFile builds.
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(downloads.getUriForDownloadedFile(doc), open.getData());
        row(documents, R.id.img_share).performClick();
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(downloads.getUriForDownloadedFile(doc), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Watch this: http://localhost:8080/s/t2", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
