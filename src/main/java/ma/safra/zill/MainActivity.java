/*
 * The app's start: the launcher and a tap on the widget open it. Its whole content is one SkyView.
 * Each time it comes to the front, the sky saves today's colours for the wall of days and the
 * placed widgets are redrawn to show the same sky.
 */
package ma.safra.zill;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    private SkyView sky;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sky = new SkyView(this);
        setContentView(sky);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sky.onShown();
        SkyWidgetProvider.refreshAll(this);
    }

    @Override
    protected void onPause() {
        sky.onHidden();
        super.onPause();
    }
}
