/*
 * Base class for the app's Robolectric tests. Before each test it copies stubs/server/data into a
 * temporary folder and starts ApiServer on that copy. It then sets the value start returns as
 * RequestCall.URL_PROPERTY and registers SyncService's binder. After each test it stops the server
 * and closes and clears DBHelper's singleton. The static helpers drive screens and read views, and
 * signIn followed by sync yields the intent that opens home.
 */
package pw.com.miralia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;

import com.pws.rest.RequestCall;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pw.com.miralia.activity.LoginActivity;
import pw.com.miralia.activity.ShowSyncActivity;
import pw.com.miralia.service.SyncService;
import pw.com.miralia.util.DBHelper;
import stub.ApiServer;

/**
 * Runs the app under Robolectric against the server stand-in, on a copy of its data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final String EMAIL = "jane@example.com";
    public static final String PASSWORD = "secret123";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;
    protected File data;
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = folder.newFolder("data");
        Path source = new File("stubs/server/data").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Files.walk lists each directory before its contents, so folders exist before
                // their files are copied. The root maps to data itself, which REPLACE_EXISTING may
                // overwrite because it is still empty.
                Files.copy(file, data.toPath().resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = new ApiServer(data);
        System.setProperty(RequestCall.URL_PROPERTY, server.start(0));
        // Robolectric, the host, hands bound services their binder.
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        // Any bindService call for SyncService's component then connects to this one service
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class), service.onBind(null));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // The static instance survives from test to test in the same JVM. Without clearing it, the
        // next test would reuse a helper still open on the previous test's database.
        Field instance = DBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((DBHelper) instance.get(null)).close();
            instance.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(BooleanSupplier condition) {
        // Each round idles the main looper so posted callbacks run, then checks the condition. The
        // 10 ms sleeps give background threads time to work, and the wait gives up after 10
        // seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Fills the login form and taps Login. */
    public static void typeAndLogin(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Signs in through the login screen; returns the intent that opens the sync screen. */
    public Intent signIn() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        typeAndLogin(login, EMAIL, PASSWORD);
        // peek leaves the started intent queued until the login reply has been handled;
        // getNextStartedActivity below then removes it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Runs the sync screen on the intent that sign-in gives; returns the intent that opens home. */
    public Intent sync(Intent showSync) {
        ShowSyncActivity activity = Robolectric.buildActivity(ShowSyncActivity.class, showSync).setup().get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The views of a type under root, in drawing order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first with the parent before its children, so index 0 is the outermost match.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    public static EditText editText(Dialog dialog) {
        return views(dialog.getWindow().getDecorView(), EditText.class).get(0);
    }

    /** The text of the newest Snackbar shown under root. */
    public static String snackbar(View root) {
        String text = null;
        for (TextView view : views(root, TextView.class)) {
            // Later matches overwrite earlier ones, so the last one in drawing order is taken as
            // the newest Snackbar.
            if (view.getId() == android.support.design.R.id.snackbar_text) {
                text = view.getText().toString();
            }
        }
        return text;
    }

    /** The message of the newest dialog. */
    public static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
