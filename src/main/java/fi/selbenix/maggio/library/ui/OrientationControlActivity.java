/*
 * Keeps phones in portrait and lets tablets rotate, for every screen that extends this class.
 */
package fi.selbenix.maggio.library.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the library screens: phones (smallest width under 600 dp) stay in portrait, tablets
 * rotate freely.
 */
public class OrientationControlActivity extends AppCompatActivity {
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // smallestScreenWidthDp stays the same when the device rotates, so the check gives one
        // answer per device: a 411 dp phone is locked to portrait, and a 600 dp tablet is not,
        // because the comparison is strict.
        if (getResources().getConfiguration().smallestScreenWidthDp < TABLET_SMALLEST_WIDTH_DP) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void hideActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        // The support action bar is null when the theme has none, and then nothing is hidden.
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
