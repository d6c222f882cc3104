package pw.com.miralia.model;

/**
 * Reply of the password recovery call: the encrypted result, and once decrypted the status and
 * message.
 */
public class PwdModel {

    private String result;
    private int status;
    private String message;

    public String getResult() {
        return result;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
