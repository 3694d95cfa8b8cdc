/*
 * Shows a full-screen camera preview and runs ZXing on each preview frame until one frame yields a
 * code. When that happens it releases the camera, passes the text to MyBarcode.barcodeListener on
 * the UI thread and finishes. The camera opens from onResume when permission is already held, or
 * from the permission reply. Preview starts only once both the camera and the surface exist, so
 * whichever of the two arrives second calls startPreview. onPause releases the camera, and a later
 * onResume reopens it unless done is set.
 */
package ru.calrania.delfinmobile.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;

import ru.calrania.delfinmobile.receivers.MyBarcode;

/**
 * Scans one barcode with the camera, hands its text to the current MyBarcode.barcodeListener
 * (left as it is) and closes.
 */
public class CameraAPIActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Marks this screen's permission request; a reply with any other code goes to super.
     */
    private static final int PERMISSION_CAMERA = 791;

    private SurfaceView surfaceView;
    /**
     * True between surfaceCreated and surfaceDestroyed; openCamera uses it to start the preview
     * itself or leave that to surfaceCreated.
     */
    private boolean surfaceReady = false;
    private Camera camera;
    private Camera.Size previewSize;
    /**
     * Set by the first decoded frame; it stops further decoding and keeps openCamera from
     * reopening.
     */
    private boolean done = false;
    /**
     * One reader is reused for every attempt; decode resets it after each one.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        setContentView(surfaceView);

        // When permission is already granted, onResume opens the camera; otherwise the reply does.
        if (!isCameraGranted())
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA);
    }

    private boolean isCameraGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_CAMERA) {
            // An empty grantResults, as from an interrupted request, counts as a denial and closes
            // the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                openCamera();
            else
                finish();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isCameraGranted()) openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    private void openCamera() {
        // onResume and the permission reply can both call this; the guard opens the camera only
        // once.
        if (camera != null || done) return;
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            finish();
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // Read after setParameters, so the size matches the applied parameters; onPreviewFrame
        // decodes with it.
        previewSize = camera.getParameters().getPreviewSize();
        // Turns only the displayed image, not the frame bytes, which is why onPreviewFrame also
        // tries a turned copy.
        camera.setDisplayOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
        camera.setPreviewCallback(this);
        if (surfaceReady) startPreview();
    }

    private void startPreview() {
        // The surface can be created before permission is granted, while camera is still null.
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera() {
        if (camera == null) return;
        // Cleared before stopping, so no frame reaches onPreviewFrame after release.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (done || data == null) return;
        int width = previewSize.width;
        int height = previewSize.height;
        Result result = decode(data, width, height);
        if (result == null) {
            // A portrait view shows the sensor's frame turned by 90 degrees, so 1D codes held
            // level on the screen are vertical in the frame: try the turned luminance too.
            byte[] rotated = new byte[width * height];
            // Pixel (x, y) moves to row x, column height-1-y of a frame height wide; with 640x480,
            // pixel (0,0) lands at index 479.
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    rotated[x * height + height - 1 - y] = data[y * width + x];
            result = decode(rotated, height, width);
        }
        if (result == null) return;

        // Set before release, so frames already queued return at the first check.
        done = true;
        releaseCamera();
        final String text = result.getText();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no listener the code is dropped, but the screen still closes.
                if (MyBarcode.barcodeListener != null)
                    MyBarcode.barcodeListener.onBarcode(text);
                finish();
            }
        });
    }

    private Result decode(byte[] data, int width, int height) {
        try {
            // Only the first width*height bytes are read as luminance, over the whole frame and
            // unmirrored.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No code found in this frame: the caller tries the turned copy or waits for the next
            // frame.
            return null;
        } finally {
            reader.reset();
        }
    }
}
