/*
 * Exercises the login screen against the stub server. Tests build a LoginActivity, fill the form
 * through typeAndLogin, then read the next started activity, the snackbar text in a decor view or
 * the latest dialog's message. Form errors stop at a snackbar with no activity started, server
 * rejections stop at a dialog, and success saves the user info and moves on to sync.
 * snackbarAfterLogin, dialogAfterLogin and recover each wrap one attempt, so a test can list
 * several inputs with their expected messages.
 */
package pw.com.miralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import pw.com.miralia.activity.LoginActivity;
import pw.com.miralia.activity.ShowSyncActivity;
import pw.com.miralia.util.CommonUtil;
import pw.com.miralia.util.LoginPreference;
import pw.com.miralia.util.Preference;

public class LoginActivityTest extends AppTest {

    @Test
    public void signInSavesTheUserAndOpensSync() {
        // signIn returns the intent that the successful login started, here aimed at the sync
        // screen.
        Intent next = signIn();
        assertEquals(ShowSyncActivity.class.getName(), next.getComponent().getClassName());
        // The saved user info is JSON text, and a substring check on the userName field avoids
        // depending on field order.
        assertTrue(Preference.getPreference(app).getUserInfo().contains("\"userName\":\"janedoe\""));
    }

    @Test
    public void rememberMeFillsTheFormOnTheNextStartAndUncheckedForgetsIt() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
        typeAndLogin(login, EMAIL, PASSWORD);
        waitFor(() -> shadowOf(login).getNextStartedActivity() != null);

        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(EMAIL, ((EditText) again.findViewById(R.id.et_email)).getText().toString());
        assertEquals(PASSWORD, ((EditText) again.findViewById(R.id.et_password)).getText().toString());

        // Logging in again from the new instance without checking the box empties the remembered
        // name.
        typeAndLogin(again, EMAIL, PASSWORD);
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals("", LoginPreference.getPreference(app).getUserName());
    }

    @Test
    public void tapOnTheEyeShowsThenHidesThePassword() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        EditText password = login.findViewById(R.id.et_password);
        // An ACTION_UP one pixel inside the right edge hits the trailing icon; sending the same
        // event twice toggles there and back.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, password.getRight() - 1, 1, 0);

        password.dispatchTouchEvent(tap);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        password.dispatchTouchEvent(tap);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void joinIsALink() {
        TextView join = Robolectric.setupActivity(LoginActivity.class).findViewById(R.id.tv_join);
        // LinkMovementMethod is what makes the span respond to taps; the span alone would show a
        // link that does nothing.
        assertTrue(join.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(1, ((Spanned) join.getText()).getSpans(0, join.length(), URLSpan.class).length);
    }

    @Test
    public void loginChecksTheFormInOrder() {
        // Each case passes the rules before it and breaks one: empty email, malformed email, empty
        // password, a five-character password the password rule rejects, then valid input with no
        // network.
        assertEquals(app.getString(R.string.user_email_validation), snackbarAfterLogin("", ""));
        assertEquals(app.getString(R.string.valid_user_email_validation), snackbarAfterLogin("jane@", "secret123"));
        assertEquals(app.getString(R.string.user_password_validation), snackbarAfterLogin(EMAIL, ""));
        assertEquals(app.getString(R.string.valid_user_password_validation), snackbarAfterLogin(EMAIL, "12345"));
        // Clearing the active network comes last because it stays in effect for the rest of the
        // test and would hide the form checks.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.no_network), snackbarAfterLogin(EMAIL, PASSWORD));
    }

    private String snackbarAfterLogin(String email, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        typeAndLogin(login, email, password);
        waitFor(() -> true);
        // A form error must not start any activity.
        assertNull(shadowOf(login).getNextStartedActivity());
        return snackbar(login.getWindow().getDecorView());
    }

    @Test
    public void wrongPasswordAndSuspendedAccountShowTheirMessages() {
        // A wrong password shows the app's generic message, while the suspended account shows the
        // server's own text.
        assertEquals(app.getString(R.string.login_unsuccessful), dialogAfterLogin(EMAIL, "wrong-password"));
        assertEquals("This account is suspended", dialogAfterLogin("max@example.com", "suspended1"));
        // Neither rejection saves any user info.
        assertNull(Preference.getPreference(app).getUserInfo());
    }

    private String dialogAfterLogin(String email, String password) {
        // Remembering the previous dialog makes the second call wait for a new one instead of
        // returning the first call's dialog at once.
        Dialog before = ShadowDialog.getLatestDialog();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        typeAndLogin(login, email, password);
        waitFor(() -> ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertNull(shadowOf(login).getNextStartedActivity());
        return dialogMessage();
    }

    @Test
    public void recoveryChecksTheEmailThenShowsTheServersMessage() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.tv_forgot).performClick();
        // The click leaves the recovery dialog in CommonUtil.dialog.
        AlertDialog dialog = CommonUtil.dialog;

        // A single space counts as an empty email, and an address with no domain fails the format
        // rule.
        assertEquals(app.getString(R.string.user_email_validation), recover(dialog, " "));
        assertEquals(app.getString(R.string.valid_user_email_validation), recover(dialog, "nobody"));
        // Invalid input keeps the dialog open so the email can be corrected.
        assertTrue(dialog.isShowing());

        recover(dialog, EMAIL);
        // Valid input dismisses the dialog, sends the request and shows the server's reply in a
        // new dialog after the progress one.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertTrue(!dialog.isShowing());
        assertEquals("A link to reset your password was sent to " + EMAIL, dialogMessage());
    }

    private String recover(AlertDialog dialog, String email) {
        // The positive button runs the same checks each time; a failure shows its snackbar on the
        // dialog's own window, which is read back here.
        editText(dialog).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        return snackbar(dialog.getWindow().getDecorView());
    }
}
