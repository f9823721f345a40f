/*
 * Opened by the «خلفية الهاتف» (phone wallpaper) button under the wall of days: it hands the
 * system's live-wallpaper chooser ZillWallpaperService and closes.
 */
package ma.safra.zill;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

public class SetupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        i.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(this, ZillWallpaperService.class));
        startActivity(i);
        finish();
    }
}
