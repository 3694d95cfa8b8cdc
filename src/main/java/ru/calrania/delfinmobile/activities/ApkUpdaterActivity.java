/*
 * Installs an APK kept in the app's private files directory, after asking for storage permissions
 * one at a time: write first, then read only once write is granted. When the read-permission
 * result arrives, whatever its outcome, it exposes the file as a content URI through a
 * FileProvider, opens the system package installer on it and closes itself.
 */
package ru.calrania.delfinmobile.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

import ru.calrania.delfinmobile.R;

public class ApkUpdaterActivity extends AppCompatActivity {

    /**
     * The installer branch of onRequestPermissionsResult reads this same fixed path, so the APK
     * must already be written here before update runs.
     */
    public static String getDestinationPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "wms2.apk";
    }

    /**
     * These request codes tell the two permission stages apart when results come back.
     */
    private static final int PERMISSION_WRITE_EXTERNAL = 789;
    private static final int PERMISSION_READ_EXTERNAL = 790;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apk_updater);

        update();
    }

    public void update() {
        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_WRITE_EXTERNAL);
    }

    private void requestPermission(String permissionType, int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permissionType}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_WRITE_EXTERNAL) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The read request is chained only on a granted write result, so a denial ends the
                // flow and leaves this screen open.
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_READ_EXTERNAL);
            }
        }
        else if (requestCode == PERMISSION_READ_EXTERNAL) {
            // The private file is shared with the installer as a content URI under this provider
            // authority.
            Uri path = FileProvider.getUriForFile(this, "ru.agilewms.mobile.provider", new File(getDestinationPath(this)));
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(path);
            // setFlags replaces all flags with this one grant, which lets the installer read the
            // content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
            finish();
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


}
