/*
 * Read-only carrier of a login or logout reply, with UserData nested under data for the signed-in
 * user. The class has getters only, so its fields keep their defaults (null or 0) unless something
 * outside the class fills them.
 */
package pw.com.miralia.model;

/**
 * Reply of the login and logout calls: the encrypted result, and once decrypted the status,
 * message and the user's data.
 */
public class LoginInfo {

    /**
     * result is the Base64 text that AESCrypt.decrypt turns into JSON. status, message and data
     * come from that decrypted JSON, so on the still-encrypted reply they stay 0 or null.
     */
    private String result;
    private int status;
    private String message;
    private UserData data;

    public String getResult() {
        return result;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public UserData getData() {
        return data;
    }

    public static class UserData {
        private String token;
        private String userName;
        private String firstName;
        private String secondName;
        private String email;
        private String phone;
        private String country;
        private String postalCode;
        private String fullName;

        public String getToken() {
            return token;
        }

        public String getUserName() {
            return userName;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getSecondName() {
            return secondName;
        }

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }

        public String getCountry() {
            return country;
        }

        public String getPostalCode() {
            return postalCode;
        }

        public String getFullName() {
            return fullName;
        }
    }
}
