/*
 * Signs the user in with email and password sent as an HTTP Basic header, and offers password
 * recovery by email. checkValidation checks the fields before any request; replies reach
 * onTaskComplete tagged with request code 1 or 2, and each carries an encrypted result field that
 * is decrypted and parsed again. On login status 1 the decrypted JSON is saved as user info, which
 * HomeActivity and ShowSyncActivity later read for the token, and ShowSyncActivity is started. The
 * remember-me box either stores or blanks the credentials in LoginPreference, which prefills the
 * fields the next time this screen opens.
 */
package pw.com.miralia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pws.rest.RequestCall;
import com.pws.rest.listener.AsyncTaskCompleteListener;

import java.util.HashMap;

import pw.com.miralia.R;
import pw.com.miralia.listener.AdapterListener;
import pw.com.miralia.model.LoginInfo;
import pw.com.miralia.model.PwdModel;
import pw.com.miralia.util.AESCrypt;
import pw.com.miralia.util.CommonUtil;
import pw.com.miralia.util.LoginPreference;
import pw.com.miralia.util.Preference;

public class LoginActivity extends Activity implements View.OnTouchListener, View.OnClickListener, AsyncTaskCompleteListener<String> {

    private EditText etEmail, etPassword;
    private TextView tvForgot, tvJoin;
    private Button btnLogin;
    /**
     * Request codes passed to RequestCall and handed back to onTaskComplete, which uses them to
     * tell login replies from recovery replies.
     */
    private final int LOGIN_SERVICE_RESPONSE = 1;
    private final int RECOVER_PWD_RESPONSE = 2;
    /**
     * True while the password is shown as plain text; onTouch flips it on each tap of the icon.
     */
    private boolean isVisible = false;
    private Preference preference;
    private AESCrypt aesCrypt;
    private CheckBox cb_remember;
    /**
     * Kept apart from preference; it holds only the remembered email and password.
     */
    private LoginPreference loginPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initialize();
    }

    private void initialize() {
        preference = Preference.getPreference(this);
        loginPreference = LoginPreference.getPreference(this);

        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);
        tvForgot = (TextView) findViewById(R.id.tv_forgot);
        tvJoin = (TextView) findViewById(R.id.tv_join);
        cb_remember = (CheckBox) findViewById(R.id.checkBox);
        btnLogin = (Button) findViewById(R.id.btn_login);

        btnLogin.setOnClickListener(this);
        tvForgot.setOnClickListener(this);
        // Makes links inside the join text clickable instead of plain text.
        tvJoin.setMovementMethod(LinkMovementMethod.getInstance());

        // Prefills from the remembered values; these are empty strings when remember-me was off at
        // the last successful login.
        etEmail.setText(loginPreference.getUserName());
        etPassword.setText(loginPreference.getPassword());

        etPassword.setOnTouchListener(this);

        try {
            aesCrypt = new AESCrypt("AES_SECRET_KEY_PLACEHOLDER");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_login:
                checkValidation();
                break;

            case R.id.tv_forgot:
                pwdRecovery();
                break;

            default:
                break;
        }
    }

    /**
     * Shows a dialog with an input field; the callback validates the email and sends the request,
     * closing the dialog only once a valid address is sent, so a bad entry keeps it open for
     * correction.
     */
    public void pwdRecovery() {
        CommonUtil.showEditTextDialog(LoginActivity.this, getString(R.string.reset_pwd),
                getString(R.string.Enter_Email), new AdapterListener<String>() {
                    @Override
                    public void onClick(String email) {

                        // Empty input and badly formed input get different messages, checked in
                        // that order.
                        if (!TextUtils.isEmpty(email)) {
                            if (CommonUtil.isValidEmail(email)) {
                                HashMap<String, String> params = new HashMap<>();

                                params.put("method", "recoverypassword");
                                params.put("email", email);

                                RequestCall call = new RequestCall(LoginActivity.this, params, null, LoginActivity.this, RECOVER_PWD_RESPONSE);
                                call.checkCache();
                                CommonUtil.dialog.cancel();
                            } else {
                                // The snackbar is attached to the dialog's root view so it shows
                                // above the dialog rather than on the activity behind it.
                                CommonUtil.snakbarWithoutAction(LoginActivity.this, CommonUtil.dialog.getWindow().getDecorView().getRootView(), LoginActivity.this.getString(R.string.valid_user_email_validation));
                            }

                        } else {
                            CommonUtil.snakbarWithoutAction(LoginActivity.this, CommonUtil.dialog.getWindow().getDecorView().getRootView(), LoginActivity.this.getString(R.string.user_email_validation));
                        }
                    }
                });
    }

    /**
     * check validation for login
     */
    private void checkValidation() {
        if (etEmail.getText().length() == 0) {
            CommonUtil.snakbarWithoutAction(LoginActivity.this, getWindow().getDecorView().getRootView(),
                    getResources().getString(R.string.user_email_validation));
        } else if (!CommonUtil.isValidEmail(etEmail.getText().toString().trim())) {
            CommonUtil.snakbarWithoutAction(LoginActivity.this, getWindow().getDecorView().getRootView(), getResources().getString(R.string.valid_user_email_validation));
        } else if (etPassword.getText().length() == 0) {
            CommonUtil.snakbarWithoutAction(LoginActivity.this, getWindow().getDecorView().getRootView(), getResources().getString(R.string.user_password_validation));
        } else if (etPassword.getText().length() < 6) {
            CommonUtil.snakbarWithoutAction(LoginActivity.this, getWindow().getDecorView().getRootView(),
                    getResources().getString(R.string.valid_user_password_validation));
        } else if (!CommonUtil.isOnline(LoginActivity.this)) {
            CommonUtil.snakbarWithoutAction(LoginActivity.this,
                    getWindow().getDecorView().getRootView(), getResources().getString(R.string.no_network));
        } else {
            // call service for login
            callServiceForLogin(etEmail.getText().toString().trim(), etPassword.getText().toString());
        }
    }

    /**
     * Calling web service for do login
     */
    private void callServiceForLogin(String uname, String upass) {
        // Forms the Basic scheme value: "user:pass" encoded as Base64. NO_WRAP keeps the encoding
        // on one line, since a line break inside a header value would corrupt it.
        String userpass = uname + ":" + upass;

        String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);

        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> header = new HashMap<>();
        // Only the method name travels in the parameters; the credentials go in the Authorization
        // header alone.
        params.put("method", "login");

        RequestCall call = new RequestCall(LoginActivity.this, params, null, LoginActivity.this, LOGIN_SERVICE_RESPONSE);
        // The header is attached before checkCache is called.
        header.put("Authorization", basicAuth);
        call.setHeader(header);
        call.checkCache();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean returnVal = false;

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Index 2 of the compound drawables is the right-hand one. A tap counts when its x
            // lies within the icon's width from the field's right edge; with right 1000 and a
            // 60-pixel icon, taps at 940 or more toggle visibility.
            if (event.getRawX() >= (etPassword.getRight() - etPassword.getCompoundDrawables()[2].getBounds().width())) {

                if (isVisible) {
                    // Changing the input type switches between masked and plain text; setSelection
                    // then puts the cursor back at the end, since the cursor position is not kept
                    // across the type change.
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }

                etPassword.setSelection(etPassword.length());
                isVisible = !isVisible;
                // Consuming the event stops the icon tap from also moving the cursor; any other
                // touch returns false and falls through to the field's normal handling.
                returnVal = true;
            }
        }

        return returnVal;
    }

    @Override
    public void onTaskComplete(String result, int fromCalling) {
        LoginInfo loginInfo;

        switch (fromCalling) {
            case LOGIN_SERVICE_RESPONSE:
                // Same two-stage decode as the other replies: the outer result field is decrypted,
                // then parsed again as LoginInfo.
                loginInfo = new Gson().fromJson(result, LoginInfo.class);

                String decryptedData = null;

                try {
                    decryptedData = aesCrypt.decrypt(loginInfo.getResult());
                } catch (Exception e) {
                    e.printStackTrace();
                    // A decrypt failure ends silently, with no dialog shown.
                    break;
                }

                loginInfo = new Gson().fromJson(decryptedData, LoginInfo.class);

                if (loginInfo.getStatus() == 1) {
                    // The decrypted JSON, not the outer reply, is what the other activities parse
                    // for the token.
                    preference.saveUserInfo(decryptedData);
                    // Unchecked clears any earlier remembered values, so the next prefill is
                    // blank.
                    if (cb_remember.isChecked()) {
                        loginPreference.setUserName(etEmail.getText().toString());
                        loginPreference.setPassword(etPassword.getText().toString());
                    } else {
                        loginPreference.setUserName("");
                        loginPreference.setPassword("");
                    }

                    // This activity is not finished here; it leaves the task when ShowSyncActivity
                    // starts HomeActivity with the task cleared.
                    Intent intentHome = new Intent(this, ShowSyncActivity.class);
                    startActivity(intentHome);
                } else if(loginInfo.getStatus() == -1) {
                    CommonUtil.showOkDialog(this, "Message",getResources().getString(R.string.login_unsuccessful));
                } else {
                    CommonUtil.showOkDialog(this, "Message", loginInfo.getMessage());
                }
                break;

            case RECOVER_PWD_RESPONSE:
                PwdModel data = new Gson().fromJson(result, PwdModel.class);

                String decryptedPwd = null;

                try {
                    decryptedPwd = aesCrypt.decrypt(data.getResult());
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }

                data = new Gson().fromJson(decryptedPwd, PwdModel.class);
                // Both outcomes show the server's message; the status only decides the branch.
                if (data.getStatus() == 1) {
                    CommonUtil.showOkDialog(LoginActivity.this, "", data.getMessage());

                } else {
                    CommonUtil.showOkDialog(LoginActivity.this, "", data.getMessage());
                }
                break;

            default:
                break;
        }
    }
}
