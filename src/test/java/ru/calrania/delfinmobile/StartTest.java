/*
 * Robolectric tests of what MainActivity does at start, depending on whether an online or offline
 * choice has been stored. Each test first clears any choice, then runs MainActivity, which leads
 * to SelectOnlineOfflineModeActivity. It clicks the view tagged "online" or "offline" there,
 * resets Vars.OFFLINE_MODE, and runs MainActivity again to see how the stored choice is read back.
 */
package ru.calrania.delfinmobile;

import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.calrania.delfinmobile.activities.MainActivity;
import ru.calrania.delfinmobile.activities.MainOfflineActivity;
import ru.calrania.delfinmobile.activities.SelectOnlineOfflineModeActivity;
import ru.calrania.delfinmobile.singletones.Vars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    private void cleanStart() {
        // The key is removed with commit, which writes synchronously, so it is already gone when
        // the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().remove("OFFLINE_MODE").commit();
        // The stored key and the static field are both cleared, so neither holds a choice from an
        // earlier test.
        Vars.OFFLINE_MODE = null;
    }

    @Test
    public void cleanStartOpensTheChooserAndOnlineIsReadBackAsTheLogin() throws Exception {
        cleanStart();
        Robolectric.buildActivity(MainActivity.class).setup();
        SelectOnlineOfflineModeActivity chooser = follow(SelectOnlineOfflineModeActivity.class);
        chooser.findViewById(android.R.id.content).findViewWithTag("online").performClick();
        assertTrue(chooser.isFinishing());

        Vars.OFFLINE_MODE = null; // the next start of the process
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The online choice is read back as Boolean.FALSE. MainActivity then stays open, and no
        // other activity is started.
        assertEquals(Boolean.FALSE, Vars.OFFLINE_MODE);
        assertFalse(main.get().isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void offlineChoiceIsReadBackAsTheOfflineScreen() throws Exception {
        cleanStart();
        Robolectric.buildActivity(MainActivity.class).setup();
        follow(SelectOnlineOfflineModeActivity.class).findViewById(android.R.id.content).findViewWithTag("offline").performClick();

        Vars.OFFLINE_MODE = null;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Once offline is stored, MainActivity finishes itself, and MainOfflineActivity is
        // expected to come next.
        assertTrue(main.get().isFinishing());
        follow(MainOfflineActivity.class);
    }
}
