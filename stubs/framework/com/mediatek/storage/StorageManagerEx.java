// Stand-in for the vendor's storage extension (com.mediatek.storage.StorageManagerEx); called
// members only. The SD swap state is whether a removable card is mounted.
package com.mediatek.storage;

import android.app.ActivityThread;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

public class StorageManagerEx {
    /** True while an external (removable) SD card is inserted and mounted. */
    public static boolean getSdSwapState() {
        StorageManager sm = ActivityThread.currentApplication().getSystemService(StorageManager.class);
        for (StorageVolume volume : sm.getStorageVolumes()) {
            if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                return true;
            }
        }
        return false;
    }
}
