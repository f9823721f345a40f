/*
 * Checks SkyWidgetProvider through Robolectric's ShadowAppWidgetManager. createWidget binds
 * instances that the provider fills with a bitmap in an ImageView, and the tests read that bitmap
 * back to check its size, its rounding and when it is refreshed. Resizes go through
 * updateAppWidgetOptions, so the provider receives them as it would from a host. The last test
 * checks the link to MainActivity both ways: the activity's onResume redraws every widget, and a
 * tap on a widget starts the activity.
 */
package ma.safra.zill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkyWidgetProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager widgets = shadowOf(manager);

    @Test
    public void placedWidgetsEachShowARoundedSkyCard() {
        int first = widgets.createWidget(SkyWidgetProvider.class, R.layout.widget_sky);
        int second = widgets.createWidget(SkyWidgetProvider.class, R.layout.widget_sky);
        for (int id : new int[]{first, second}) {
            Bitmap card = image(id);
            // 250x110 dp, the size a host that reports none gets, at Robolectric's density 1.
            assertEquals(250, card.getWidth());
            assertEquals(110, card.getHeight());
            // A transparent corner and an opaque centre show the card is clipped to rounded
            // corners.
            assertEquals(Color.TRANSPARENT, card.getPixel(0, 0));
            assertEquals(255, Color.alpha(card.getPixel(125, 55)));
        }
    }

    @Test
    public void resizeFollowsTheNewSizeUnderThePixelCap() {
        int id = widgets.createWidget(SkyWidgetProvider.class, R.layout.widget_sky);
        // 300x200 is 60,000 pixels, under the cap, so the size is kept exactly.
        resize(id, 300, 200);
        assertEquals(300, image(id).getWidth());
        assertEquals(200, image(id).getHeight());

        // 800x600 is 480,000 pixels, three times the 160,000 cap, so the bitmap must shrink while
        // keeping its 4:3 shape.
        resize(id, 800, 600);
        Bitmap capped = image(id);
        assertTrue(capped.getWidth() * capped.getHeight() <= 160_000);
        assertEquals(4 / 3f, capped.getWidth() / (float) capped.getHeight(), 0.01f);

        // Zero and negative sizes fall back to the default 250x110.
        resize(id, 0, -5);
        assertEquals(250, image(id).getWidth());
        assertEquals(110, image(id).getHeight());
    }

    @Test
    public void openingTheAppRefreshesEveryWidgetAndATapOpensTheApp() {
        int first = widgets.createWidget(SkyWidgetProvider.class, R.layout.widget_sky);
        int second = widgets.createWidget(SkyWidgetProvider.class, R.layout.widget_sky);
        for (int id : new int[]{first, second}) {
            // The images are cleared first, so any drawable found below must have been set when
            // the activity started.
            widgets.getViewFor(id).<ImageView>findViewById(R.id.widget_image).setImageDrawable(null);
        }

        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(250, image(first).getWidth());
        assertEquals(250, image(second).getWidth());

        // performClick fires the click intent set on the widget's root view.
        widgets.getViewFor(first).findViewById(R.id.widget_root).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    private Bitmap image(int id) {
        ImageView view = widgets.getViewFor(id).findViewById(R.id.widget_image);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Reports a new size as a host does; the manager then tells the provider. */
    private void resize(int id, int widthDp, int heightDp) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        manager.updateAppWidgetOptions(id, options);
    }
}
