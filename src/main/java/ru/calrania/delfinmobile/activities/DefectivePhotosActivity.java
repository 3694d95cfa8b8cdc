/*
 * Lists defect photos and lets the user take new ones with the camera. The shared
 * Network.defectivePhotosSender creates the target file. The camera writes into it through a
 * FileProvider URI. On a successful return the sender is told through addPhoto and the list is
 * rebuilt. A Timer also refreshes the adapter every second until the activity is destroyed.
 */
package ru.calrania.delfinmobile.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.adapters.DefectivePhotosAdapter;
import ru.calrania.delfinmobile.singletones.Network;

public class DefectivePhotosActivity extends AppCompatActivity {

    /**
     * Ties the camera result in onActivityResult to the request made in onNewPhotoClick.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1234;

    private RecyclerView recycler;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_defective_photos);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        DefectivePhotosAdapter adapter = new DefectivePhotosAdapter(this);
        recycler.setAdapter(adapter);

        timer = new Timer();
        // TimerTask runs on the Timer's own thread, so the adapter is updated through
        // runOnUiThread. The first run is after 1000 ms, then every 1000 ms.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DefectivePhotosAdapter adapter = (DefectivePhotosAdapter) recycler.getAdapter();
                        adapter.updateList();
                    }
                });
            }
        }, 1000, 1000);
    }

    @Override
    protected void onDestroy() {
        // Cancelled before super so no further ticks are scheduled, though an update already
        // posted to the UI thread can still run.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // The photo is registered before the view checks, so a missing recycler or adapter
            // cannot skip it.
            Network.defectivePhotosSender.addPhoto();
            if (recycler == null) return;
            if (recycler.getAdapter() == null) return;
            DefectivePhotosAdapter adapter = (DefectivePhotosAdapter) recycler.getAdapter();
            adapter.updateList();
        }
    }

    public void onNewPhotoClick(View view) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = Network.defectivePhotosSender.createImageFile();
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Same provider authority as the APK installer, here giving the camera app a
                // content URI to write into.
                Uri photoURI = FileProvider.getUriForFile(this, "ru.agilewms.mobile.provider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // A cancelled capture returns a result other than RESULT_OK, so onActivityResult
                // registers nothing.
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

}
