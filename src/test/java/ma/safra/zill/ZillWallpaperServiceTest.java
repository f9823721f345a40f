/*
 * Runs one ZillWallpaperService engine against a fake surface and counts the frames it posts, to
 * check when it draws. No window supplies a surface under Robolectric, so reflection gives the
 * holder the BitmapSurface and a 200x300 frame and allows drawing. Screen broadcasts are sent to
 * the application and the main looper is idled, so the engine's receivers and its minute timer can
 * run.
 */
package ma.safra.zill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZillWallpaperServiceTest {

    /** Plays the part of the surface that Android hands a wallpaper engine: it counts frames. */
    private static class BitmapSurface extends Surface {
        /**
         * The bitmap's 200x300 matches the frame size set on the holder.
         */
        final Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        int frames;

        /**
         * Every lockCanvas draws into the same bitmap, so the latest frame stays readable.
         */
        @Override public Canvas lockCanvas(Rect dirty) { return new Canvas(bitmap); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { frames++; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void engineDrawsWhenVisibleEachMinuteAndOnlyWhileTheScreenIsOn() {
        WallpaperService service = Robolectric.setupService(ZillWallpaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        BitmapSurface surface = new BitmapSurface();
        // These hidden fields give the holder the surface and size that a window would normally
        // provide.
        ReflectionHelpers.setField(holder, "mSurface", surface);
        ReflectionHelpers.callInstanceMethod(holder, "setSurfaceFrameSize",
                ReflectionHelpers.ClassParameter.from(int.class, 200),
                ReflectionHelpers.ClassParameter.from(int.class, 300));
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);

        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 200, 300);
        // A surface change draws one frame.
        assertEquals(1, surface.frames);
        assertNotEquals(surface.bitmap.getPixel(1, 1), surface.bitmap.getPixel(1, 299));

        // Becoming visible draws at once, and each further 60 s of looper time adds one frame.
        engine.onVisibilityChanged(true);
        assertEquals(2, surface.frames);
        idle(60);
        assertEquals(3, surface.frames);

        // With the screen off, three minutes pass without a frame.
        broadcast(Intent.ACTION_SCREEN_OFF);
        idle(180);
        assertEquals(3, surface.frames);
        broadcast(Intent.ACTION_SCREEN_ON);
        // Screen on and user present each redraw at once, and the minute frames then resume.
        assertEquals(4, surface.frames);
        broadcast(Intent.ACTION_USER_PRESENT);
        assertEquals(5, surface.frames);
        idle(60);
        assertEquals(6, surface.frames);

        // Once hidden, the engine stops drawing even though the screen is on.
        engine.onVisibilityChanged(false);
        idle(180);
        assertEquals(6, surface.frames);

        engine.onDestroy();
        // Destroying the engine must unregister its screen receiver.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Broadcasts are delivered through the main looper, so it is drained before the frame
        // count is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
