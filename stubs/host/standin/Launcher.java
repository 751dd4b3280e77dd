// Stand-in for Android's launcher: the app's start on Robolectric (see README, "Start").
package standin;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the app as Android would, with Robolectric as the host, and prints the
 * screen it reached. With -Dshop=ID it starts as a returning shop: that licence id and a session
 * from the sign-in stand-in are in prefs "AppConfig", as activation leaves them.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        String shop = System.getProperty("shop", "");
        if (!shop.isEmpty()) {
            JsonObject session = AndroidHost.supabase().newSession();
            SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AppConfig", 0);
            prefs.edit()
                    .putString("id_taller_licencia", shop)
                    .putString("supabase_token", session.get("access_token").getAsString())
                    .putString("supabase_refresh", session.get("refresh_token").getAsString())
                    .commit();
        }
        Activity screen = AndroidHost.launch();
        System.out.println("\n=== " + AndroidHost.screenText(screen).trim());
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("  (toast) " + ShadowToast.getTextOfLatestToast());
    }
}
