/*
 * Uses Robolectric's shadow environment to toggle whether the app's external files directory is
 * removable and emulated, and checks that StorageOption offers EXTERNAL, and reports that
 * directory as the SD card, only when it is removable and not emulated.
 */
package fi.selbenix.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageOptionTest {

    @Test
    public void offersTheSdCardOnlyWhenItIsRemovableAndNotEmulated() {
        Context context = RuntimeEnvironment.getApplication();
        File external = context.getExternalFilesDir(null);

        // Not removable: only INTERNAL is offered and there is no SD-card directory.
        ShadowEnvironment.setExternalStorageRemovable(external, false);
        assertArrayEquals(new StorageOption[]{StorageOption.INTERNAL}, StorageOption.availableStorageOptions(context));
        assertNull(StorageOption.sdCardFilesDir(context));

        // Removable but emulated still gives INTERNAL only.
        ShadowEnvironment.setExternalStorageRemovable(external, true);
        ShadowEnvironment.setExternalStorageEmulated(external, true);
        assertArrayEquals(new StorageOption[]{StorageOption.INTERNAL}, StorageOption.availableStorageOptions(context));

        // Removable and not emulated adds EXTERNAL after INTERNAL, and sdCardFilesDir returns the
        // very directory getExternalFilesDir gave.
        ShadowEnvironment.setExternalStorageEmulated(external, false);
        assertArrayEquals(new StorageOption[]{StorageOption.INTERNAL, StorageOption.EXTERNAL},
                StorageOption.availableStorageOptions(context));
        assertEquals(external, StorageOption.sdCardFilesDir(context));
    }
}
