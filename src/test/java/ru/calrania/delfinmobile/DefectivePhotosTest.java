/*
 * Robolectric tests for the defect-photo screen. The first checks that destroying the screen ends
 * its Timer thread. The second logs in, picks a mode and task, and scans a barcode through the
 * scanner broadcast. It then takes a photo through a registered host camera activity and checks
 * that the photo reaches the wms server and its local file is deleted.
 */
package ru.calrania.delfinmobile;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import ru.calrania.delfinmobile.activities.DefectivePhotosActivity;
import ru.calrania.delfinmobile.activities.DocRowsActivity;
import ru.calrania.delfinmobile.activities.MainActivity;
import ru.calrania.delfinmobile.activities.ModesActivity;
import ru.calrania.delfinmobile.activities.ProductQuantityActivity;
import ru.calrania.delfinmobile.activities.TasksActivity;
import ru.calrania.delfinmobile.singletones.Network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DefectivePhotosTest extends AppTestBase {


    /** Taps the view showing the text, or the list row holding it. */
    private static void tap(Activity a, String text) throws InterruptedException {
        // Lists fill from network replies on other threads, so the test waits for the text first.
        waitFor(() -> byText(a.getWindow().getDecorView(), text) != null);
        View v = byText(a.getWindow().getDecorView(), text);
        // The ancestor whose parent is the RecyclerView is the row, and the click goes to that
        // row.
        for (View p = v; p.getParent() instanceof View; p = (View) p.getParent())
            if (p.getParent() instanceof RecyclerView) v = p;
        v.performClick();
    }

    @Test
    public void leavingThePhotosScreenStopsItsListRefresh() throws Exception {
        // The thread snapshot taken before setup lets only a Timer thread the screen starts be
        // picked; java.util.Timer names its threads "Timer-N".
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<DefectivePhotosActivity> photos = Robolectric.buildActivity(DefectivePhotosActivity.class).setup();
        Thread refresh = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t) && t.getName().startsWith("Timer-")) refresh = t;
        assertNotNull(refresh);
        photos.get().onBackPressed();
        photos.pause().stop().destroy();
        // Waits up to 2 s; a thread still alive then fails the test.
        refresh.join(2000);
        assertFalse(refresh.isAlive());
    }

    @Test
    public void aDefectPhotoTakenOnTheQuantityScreenIsUploadedAndDropped() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText user = main.findViewById(R.id.editUserName);
        user.setText("1001");
        // Enter submits the typed user name.
        user.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        tap(follow(ModesActivity.class), "Приёмка");
        tap(follow(TasksActivity.class), "№101");
        DocRowsActivity rows = follow(DocRowsActivity.class);
        waitFor(() -> byText(rows.getWindow().getDecorView(), "Хлеб") != null);
        // The scanner's broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("DELFIN").putExtra("DATA", "4601234000024"));
        ProductQuantityActivity quantity = follow(ProductQuantityActivity.class);
        assertEquals(View.VISIBLE, quantity.findViewById(R.id.switchDefective).getVisibility());

        // The user has let the app use the camera; the camera app is the host's.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("host.camera", "host.camera.Capture");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capturing);
        tap(quantity, "Фото брака");
        DefectivePhotosActivity photos = follow(DefectivePhotosActivity.class);
        tap(photos, "Сфотографировать");

        // The capture isn't run; the test acts as the camera by writing the output file and
        // returning RESULT_OK.
        ShadowActivity.IntentForResult capture = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes the picture where the uri points: "files" is the app's files folder (xml/file_paths).
        assertEquals("ru.agilewms.mobile.provider", out.getAuthority());
        // The uri path starts with "/files/", which maps to the app's files folder, so stripping
        // it gives the local file.
        File taken = new File(photos.getFilesDir(), out.getPath().substring("/files/".length()));
        String name = taken.getName();
        // These bytes are later compared byte for byte with the server's copy.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Files.write(taken.toPath(), jpeg);
        shadowOf(photos).receiveResult(capture.intent, Activity.RESULT_OK, null);

        RecyclerView list = photos.findViewById(R.id.recycler);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(name, name.startsWith("1_1_101_1002_"));

        // The upload runs on other threads; waitFor idles the main looper until the sender's list
        // is empty.
        waitFor(() -> Network.defectivePhotosSender.getList().isEmpty());
        assertFalse(taken.exists());
        JSONObject kept;
        // Server threads write this state, so it is read under its lock.
        synchronized (wms.getState()) {
            kept = wms.getState().getJSONArray("photos").getJSONObject(0);
        }
        assertEquals("defective/" + name, kept.getString("file"));
        assertArrayEquals(jpeg, Files.readAllBytes(new File(folder.getRoot(), "wms/defective/" + name).toPath()));
    }
}
