package pw.com.miralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import pw.com.miralia.activity.ShowSyncActivity;
import pw.com.miralia.util.Preference;

public class LoginActivityTest extends AppTest {

    @Test
    public void signInSavesTheUserAndOpensSync() {
        Intent next = signIn();
        assertEquals(ShowSyncActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Preference.getPreference(app).getUserInfo().contains("janedoe"));
    }
}
