/*
 * Returns true only while external storage is mounted read-write; MEDIA_MOUNTED_READ_ONLY and
 * every other state give false.
 */
package com.zenrizo.dhevyreggaecover;

import android.os.Environment;

/**
 * The downloaded audio files live on the external storage, in the app's cache directory there.
 */
public final class StorageHelper {
    private StorageHelper() {
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
