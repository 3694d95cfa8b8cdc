package ru.calrania.delfinmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Vars;
import wmsstub.WmsStubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the WMS stand-in on a free port and points the app's settings at it, as the Options screen saves them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected WmsStubServer wms;

    @Before
    public void startWms() throws Exception {
        wms = new WmsStubServer(0, folder.newFolder("wms"));
        wms.start();
        // A new process: FileProvider's cache of roots starts empty (each test has its own files folder here).
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // A new process: the statics start as the app's code declares them, then the settings are read.
        Vars.OFFLINE_MODE = false;
        Vars.idTerminal = 1;
        Network.baseUrl = "127.0.0.1";
        Network.port = wms.getPort();
        RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit()
                .putString("baseurl", Network.baseUrl).putInt("port", Network.port)
                .putInt("idterminal", 1).putBoolean("OFFLINE_MODE", false).commit();
    }

    @After
    public void stopWms() {
        wms.stop();
        if (Network.httpServer != null) {
            Network.httpServer.stop();
            Network.httpServer = null;
        }
    }

    /** Runs the main looper until the condition holds (replies come from the stand-in on other threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The first view under root whose text contains that text. */
    protected static View byText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = byText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** True when the screen shows that text (a Crouton is in the screen's view tree too). */
    protected static boolean shows(Activity a, String text) {
        ShadowLooper.idleMainLooper();
        View v = byText(a.getWindow().getDecorView(), text);
        return v != null && v.isShown();
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity of that class and starts it as the system would. */
    protected static <T extends Activity> T follow(Class<T> activityClass) throws InterruptedException {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            if (found[0] != null) return true;
            Intent i = nextStarted();
            while (i != null && !activityClass.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())) i = nextStarted();
            found[0] = i;
            return i != null;
        });
        return Robolectric.buildActivity(activityClass, found[0]).setup().get();
    }
}
