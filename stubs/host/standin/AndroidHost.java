// Stand-in for the Android host's own part, which Robolectric leaves out; used by the start and the tests.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.example.localapp.SupaBaseClient;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part that Android does by itself and Robolectric does not: the cloud stand-ins on
 * this machine with the app's settings pointed at them, the manifest's providers, the launcher
 * start, and waiting for the app's threads while the main looper runs.
 */
public final class AndroidHost {

    public static final String PACKAGE = "com.example.localapp";
    public static final String API_KEY = "local-anon-key";

    private static SupabaseStandIn supabase;
    private static CloudinaryStandIn cloudinary;

    private AndroidHost() {}

    /** Starts both stand-ins once per JVM and points the app's settings at them. */
    public static synchronized void startCloud() {
        if (supabase != null) return;
        try {
            supabase = new SupabaseStandIn(0, API_KEY);
            cloudinary = new CloudinaryStandIn(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("supabase.url", supabase.baseUrl());
        System.setProperty("supabase.key", API_KEY);
        System.setProperty("cloudinary.url", cloudinary.baseUrl());
    }

    public static SupabaseStandIn supabase() {
        startCloud();
        return supabase;
    }

    /** Creates the manifest's providers, as Android does before the first activity starts. */
    public static Application boot() {
        startCloud();
        Application app = RuntimeEnvironment.getApplication();
        try {
            // Each start is a new process on Android, but FileProvider caches the (per-test) file
            // roots in a static field that outlives Robolectric's application.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            PackageInfo info = app.getPackageManager().getPackageInfo(PACKAGE,
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
            for (ProviderInfo provider : info.providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return app;
    }

    /**
     * Starts the MAIN/LAUNCHER activity from its launcher intent, then each activity the app
     * starts in turn, and returns the one left on screen.
     */
    public static Activity launch() throws ClassNotFoundException {
        Application app = boot();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        Activity current = null;
        for (; intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            // Only the app's own activities; system screens such as the permission prompt are skipped.
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(PACKAGE)) continue;
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity started = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            if (current == null || !started.isFinishing()) current = started;
        }
        return current;
    }

    /** Runs the main looper until the app's threads and calls have finished. */
    public static void settle() {
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (busy()) {
                quiet = 0;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            } else {
                quiet++;
            }
        }
    }

    private static boolean busy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().matches("Thread-\\d+")) return true;
        }
        OkHttpClient http = (OkHttpClient) SupaBaseClient.getClient().callFactory();
        return http.dispatcher().runningCallsCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** The texts a user sees on the activity's screen, one view a line. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            if (text != null && text.length() > 0) out.append("  [").append(id).append("] ").append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
