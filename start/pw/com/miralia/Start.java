package pw.com.miralia;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pws.rest.RequestCall;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ApiServer;

/**
 * The start: Robolectric is the app's host. It starts the server stand-in on its port, points the
 * app at it, launches the manifest's launcher activity and prints what its first screen shows.
 * Run it with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer(new File("stubs/server/data"));
        String url = server.start(server.configuredPort());
        System.setProperty(RequestCall.URL_PROPERTY, url);
        System.out.println("Server stand-in at " + url);
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The activity class is loaded by the name in the launch intent, and setup() takes it
            // through create, start and resume so its layout is inflated before printing.
            Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
                    .loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            System.out.println("Launched " + activity.getClass().getName());
            print(activity.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // A view that is not visible is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
            // A CheckBox is a TextView, so it lands here and gets " [x]" or " [ ]" after its text;
            // a view with no id prints no name.
            System.out.println("  " + view.getClass().getSimpleName() + id + ": \"" + text.getText() + "\""
                    + (text.getHint() != null ? " (hint: " + text.getHint() + ")" : "")
                    + (view instanceof CheckBox ? (((CheckBox) view).isChecked() ? " [x]" : " [ ]") : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
