package pw.com.miralia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import java.net.URI;
import java.net.URL;

import pw.com.miralia.listener.AdapterListener;

/**
 * Checks, messages and dialogs shared by the screens.
 */
public class CommonUtil {

    /**
     * The dialog last opened by showEditTextDialog; its OK button leaves it open, so the caller
     * closes it.
     */
    public static AlertDialog dialog;

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isOnline(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static void snakbarWithoutAction(Context context, View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public static void showOkDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Asks for one line of text; OK hands the trimmed text to the listener.
     */
    public static void showEditTextDialog(Context context, String title, String hint, final AdapterListener<String> listener) {
        final EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(editText.getText().toString().trim());
            }
        });
    }

    /**
     * Encodes what a URL may not hold as it is, such as the spaces of file names.
     */
    public static String convertURL(String url) {
        try {
            URL parsed = new URL(url);
            return new URI(parsed.getProtocol(), parsed.getUserInfo(), parsed.getHost(), parsed.getPort(),
                    parsed.getPath(), parsed.getQuery(), parsed.getRef()).toASCIIString();
        } catch (Exception e) {
            return url;
        }
    }
}
