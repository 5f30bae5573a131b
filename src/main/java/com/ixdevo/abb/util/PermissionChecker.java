/*
 * Checks read and write external storage. At the first permission not granted it requests both and
 * returns false; it returns true only when both are held.
 */
package com.ixdevo.abb.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks the storage permissions that music files need, asking for them when missing.
 */
public class PermissionChecker {

    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static boolean checkOrRequest(Activity activity, int requestCode) {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives later in the activity's onRequestPermissionsResult under
                // requestCode.
                ActivityCompat.requestPermissions(activity, PERMISSIONS, requestCode);
                return false;
            }
        }
        return true;
    }
}
