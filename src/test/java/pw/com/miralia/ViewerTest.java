/*
 * Starts the two viewer activities from hand-built intents, with no server or sign-in.
 * BackActivity chooses its fragment from the fragment_type extra and receives the uri extra, while
 * VideoViewActivity reads the intent's data. Both tests use the same content URI held in file.
 */
package pw.com.miralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import pw.com.miralia.activity.BackActivity;
import pw.com.miralia.activity.VideoViewActivity;
import pw.com.miralia.fragment.ViewImageFragment;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    private final Uri file = Uri.parse("content://downloads/all_downloads/4");

    @Test
    public void imageViewerShowsTheImageUnderATitleAndGoesBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackActivity.class)
                .putExtra("fragment_type", "view_image").putExtra("uri", file);
        BackActivity activity = Robolectric.buildActivity(BackActivity.class, intent).setup().get();
        ViewImageFragment fragment = (ViewImageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        assertEquals(file, fragment.getUri());
        assertEquals("Image", activity.getSupportActionBar().getTitle());
        // The up button finishes the activity rather than opening another screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoPlayerPlaysTheIntentsUri() {
        // The video address travels as the intent's data, not as an extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class).setData(file).putExtra("content_type", 3);
        VideoViewActivity activity = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.video_view));
        assertEquals(file.toString(), video.getVideoURIString());
        // Setup alone is enough to start playback.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
