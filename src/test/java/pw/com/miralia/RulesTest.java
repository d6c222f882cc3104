/*
 * Checks three standalone pieces without the stub server or sign-in: the download receiver passing
 * on a finished download, the images adapter swapping cursors, and the aspect-ratio measurer
 * turning measure specs into a size. Each test builds its object directly against the Robolectric
 * application.
 */
package pw.com.miralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.MatrixCursor;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pw.com.miralia.adapter.MarketingImagesAdapter;
import pw.com.miralia.custom.ViewAspectRatioMeasurer;
import pw.com.miralia.receiver.DownloadReceiver;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadReceiverRelaysTheSystemsEventWithItsId() {
        // The system's download-complete action with its id extra goes in; the receiver must
        // resend it under its own action with the id under download_id.
        new DownloadReceiver().onReceive(app, new Intent("android.intent.action.DOWNLOAD_COMPLETE").putExtra("extra_download_id", 7L));
        Intent relayed = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(DownloadReceiver.DOWNLOAD_ACTION, relayed.getAction());
        // A default of -1 makes a missing extra fail rather than match.
        assertEquals(7L, relayed.getLongExtra("download_id", -1));
    }

    @Test
    public void changeCursorShowsTheNewRowsAndClosesTheOldCursor() {
        MatrixCursor old = new MatrixCursor(new String[]{"id"});
        old.addRow(new Object[]{1});
        MatrixCursor rows = new MatrixCursor(new String[]{"id"});
        rows.addRow(new Object[]{1});
        rows.addRow(new Object[]{2});
        MarketingImagesAdapter adapter = new MarketingImagesAdapter(app, old);
        // Changing the cursor must close the old one, and the item count follows the new cursor's
        // two rows.
        adapter.changeCursor(rows);
        assertEquals(2, adapter.getItemCount());
        assertTrue(old.isClosed());
    }

    private static int[] measure(int widthMode, int width, int heightMode, int height) {
        // A ratio of 2.0 means the width is twice the height wherever the specs allow.
        ViewAspectRatioMeasurer measurer = new ViewAspectRatioMeasurer(2.0);
        measurer.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return new int[]{measurer.getMeasuredWidth(), measurer.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioMeasurerKeepsTheRatioWithinTheSpecs() {
        // Both sizes EXACTLY: the specs win over the ratio, giving 500 by 300.
        assertEquals("[500, 300]", java.util.Arrays.toString(measure(MeasureSpec.EXACTLY, 500, MeasureSpec.EXACTLY, 300)));
        // Exact height 300 wants a width of 600, capped at 500, so the height drops to 250.
        assertEquals("[500, 250]", java.util.Arrays.toString(measure(MeasureSpec.AT_MOST, 500, MeasureSpec.EXACTLY, 300)));
        // Exact width 400 gives a height of 200, which fits under the 300 limit.
        assertEquals("[400, 200]", java.util.Arrays.toString(measure(MeasureSpec.EXACTLY, 400, MeasureSpec.AT_MOST, 300)));
        // Both AT_MOST: the height limit of 100 binds, so the width is 200.
        assertEquals("[200, 100]", java.util.Arrays.toString(measure(MeasureSpec.AT_MOST, 500, MeasureSpec.AT_MOST, 100)));
        // With the height unspecified, the width limit of 300 sets the height to 150.
        assertEquals("[300, 150]", java.util.Arrays.toString(measure(MeasureSpec.AT_MOST, 300, MeasureSpec.UNSPECIFIED, 0)));
        // Reading a size before any measure call throws.
        assertThrows(IllegalStateException.class, () -> new ViewAspectRatioMeasurer(1.0).getMeasuredWidth());
    }
}
