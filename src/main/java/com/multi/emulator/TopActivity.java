package com.multi.emulator;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.google.ads.consent.ConsentInformation;

/**
 * The launcher entry. It records whether the consent SDK places the user in the EEA, asks for the
 * storage permission when it is missing, then opens MainActivity and closes itself. MainActivity
 * opens whatever the permission answer was.
 */
public class TopActivity extends AppCompatActivity {
    private final int permissionRequestCode = 1;

    private void startMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new StoragePathManager(this).setLocationInEea(
                ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown());

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            return;
        }

        startMain();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        startMain();
    }
}
