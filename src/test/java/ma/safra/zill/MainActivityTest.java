/*
 * Drives MainActivity through Robolectric as the launcher starts it, and checks SkyView only
 * through its drawn pixels, its stored preferences and the activities it starts. Each gesture is
 * built from press, touch, tap, doubleTap and longPress. These feed MotionEvents straight to the
 * view and advance the main looper with idle, so the timed handling fires: tap confirmation, long
 * press and easing. Every assertion reads a fresh bitmap from draw(), and corner() samples the one
 * pixel that tells the sky, the wall and the patience screen apart.
 */
package ma.safra.zill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app as the launcher opens it, touched through real MotionEvents. SkyView's package is
 * instrumented so that its System.currentTimeMillis follows the main looper's clock; the sky's
 * hour still follows the real clock, so every assertion holds at any hour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "ma.safra.zill")
public class MainActivityTest {

    /**
     * The colour of the wall of days at its corner: when corner() equals it the wall is showing,
     * and when it differs the sky is back.
     */
    private static final int WALL_BACKGROUND = 0xFF07080C;

    private MainActivity activity;
    private View sky;
    private float w, h;
    private long downTime;

    @Before
    public void openApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // SkyView is the content frame's only child, because MainActivity sets it as the whole
        // content view.
        sky = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // setup() has already laid out the view, so every gesture position and bitmap is scaled
        // from these sizes.
        w = sky.getWidth();
        h = sky.getHeight();
    }

    @Test
    public void launcherOpensTheSkyAndSavesTodaysColours() {
        assertTrue(sky instanceof SkyView);
        Bitmap frame = draw();
        // A flat fill would make the top and bottom pixels equal, so the sky must change from top
        // to bottom.
        assertNotEquals(frame.getPixel(1, 1), frame.getPixel(1, (int) h - 1));
        String today = activity.getSharedPreferences("zill", Context.MODE_PRIVATE)
                .getString(dayKey(0), "");
        // Today's entry is two eight-digit lowercase hex colours joined by a colon, the form the
        // wall test below parses back into a top and a bottom colour.
        assertTrue(today, today.matches("[0-9a-f]{8}:[0-9a-f]{8}"));
    }

    @Test
    public void wallButtonOpensTheWallpaperChooser() {
        longPress();
        // The wall button sits centred near the bottom, at 88.5% of the height.
        tap(w / 2, h * 0.885f);
        Intent setup = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());

        // Robolectric only records the started intent, so it is replayed here; SetupActivity must
        // then fire the chooser and finish at once.
        SetupActivity screen = Robolectric.buildActivity(SetupActivity.class, setup).setup().get();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        ComponentName wallpaper =
                chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(ZillWallpaperService.class.getName(), wallpaper.getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void longPressOrSwipeUpOpensTheWallAndATapReturns() {
        longPress();
        assertEquals(WALL_BACKGROUND, corner());
        // A tap anywhere on the wall closes it.
        tap(w / 2, h / 2);
        assertNotEquals(WALL_BACKGROUND, corner());

        // A swipe up from 80% to 20% of the height, with no hold, also opens the wall.
        press(w / 2, h * 0.8f);
        touch(MotionEvent.ACTION_MOVE, w / 2, h * 0.5f);
        touch(MotionEvent.ACTION_UP, w / 2, h * 0.2f);
        assertEquals(WALL_BACKGROUND, corner());
    }

    @Test
    public void wallShowsStoredColoursAndFallsBackToComputedOnes() {
        SharedPreferences prefs = activity.getSharedPreferences("zill", Context.MODE_PRIVATE);
        // Four days back gets an entry whose top and bottom are equal, so its column is flat
        // 0xFF112233; two days back gets text that can't parse as hex; three days back gets
        // nothing.
        prefs.edit()
                .putString(dayKey(-4), "ff112233:ff112233")
                .putString(dayKey(-2), "zz:yy")
                .commit();
        // Today's entry holds the computed noon colours; a column's middle is halfway between them.
        String[] today = prefs.getString(dayKey(0), "").split(":");
        // Long.parseLong is needed because eight hex digits with the top bit set exceed
        // Integer.parseInt's range; the cast keeps the ARGB bits.
        int top = (int) Long.parseLong(today[0], 16), bot = (int) Long.parseLong(today[1], 16);
        // Averages each channel: a top of 0x204080 and a bottom of 0x406080 give 0x305080, and
        // integer division may drop a unit that assertClose tolerates.
        int noonMiddle = Color.rgb((Color.red(top) + Color.red(bot)) / 2,
                (Color.green(top) + Color.green(bot)) / 2, (Color.blue(top) + Color.blue(bot)) / 2);
        longPress();
        Bitmap wall = draw();
        // Column 27 is today, so column 23 is four days back, column 24 three days back and column
        // 25 two days back.
        assertEquals(0xFF112233, column(wall, 23));
        assertClose(noonMiddle, column(wall, 25));   // unreadable entry
        assertClose(noonMiddle, column(wall, 24));   // no entry
    }

    @Test
    public void doubleTapTogglesPatienceAndASingleTapLeavesIt() {
        // The two taps land 150 ms apart and turn on patience: a black screen that is kept awake.
        doubleTap();
        assertEquals(Color.BLACK, corner());
        assertTrue(sky.getKeepScreenOn());
        // Counts the non-black pixels across the middle row; after ten minutes of looper time the
        // drawn shape must be wider.
        int smallDisc = litPixelsOnMiddleRow();
        idle(600_000);
        assertTrue(litPixelsOnMiddleRow() > smallDisc);

        doubleTap();
        assertNotEquals(Color.BLACK, corner());
        assertFalse(sky.getKeepScreenOn());

        // Patience is turned on again so that the single tap below has a state to leave.
        doubleTap();
        tap(w / 2, h / 2);
        assertNotEquals(Color.BLACK, corner());
        assertFalse(sky.getKeepScreenOn());
    }

    @Test
    public void tapInTheSkyShowsTheTimeFadingInAndOut() {
        press(w / 2, h / 2);
        idle(50);
        touch(MotionEvent.ACTION_UP, w / 2, h / 2);
        idle(250 + 175);                        // the tap is confirmed 300 ms after the press
        Bitmap fadingIn = draw();
        // Added to the 175 ms above, this is one second after the tap was confirmed.
        idle(1000 - 175);
        Bitmap shown = draw();
        // After another 1.1 s the time has faded out, so this frame is the background that the
        // other two are compared against.
        idle(1100);
        Bitmap gone = draw();

        // Only pixels where the shown frame differs from the faded-out one by more than 100,
        // summed over channels, count as time text, inside the band from 15% to 35% of the height.
        long shownSum = 0, fadingSum = 0, textPixels = 0;
        for (int y = (int) (h * 0.15f); y < h * 0.35f; y++) {
            for (int x = 0; x < w; x++) {
                int full = distance(shown.getPixel(x, y), gone.getPixel(x, y));
                if (full > 100) {
                    textPixels++;
                    shownSum += full;
                    fadingSum += distance(fadingIn.getPixel(x, y), gone.getPixel(x, y));
                }
            }
        }
        assertTrue("time text pixels: " + textPixels, textPixels > 200);
        // The share of the full change that the early frame has made; a value between 0.3 and 0.7
        // means the text is neither hidden nor finished.
        double ratio = (double) fadingSum / shownSum;
        assertTrue("fade-in ratio " + ratio, ratio > 0.3 && ratio < 0.7);
    }

    @Test
    public void sidewaysDragPreviewsUpToTwelveHoursAndEasesBack() {
        int now = corner();
        press(w * 0.9f, h / 2);
        touch(MotionEvent.ACTION_MOVE, w * 0.4f, h / 2);   // half the width: twelve hours
        int twelveHours = corner();
        assertNotEquals(now, twelveHours);
        touch(MotionEvent.ACTION_MOVE, w * 0.15f, h / 2);  // eighteen hours, held at twelve
        assertEquals(twelveHours, corner());

        // After lifting, sixty frames of 16 ms (960 ms) are drawn one by one, as a screen would
        // draw them, so the easing back to now can run.
        touch(MotionEvent.ACTION_UP, w * 0.15f, h / 2);
        for (int frame = 0; frame < 60; frame++) {
            idle(16);
            draw();
        }
        assertClose(now, corner());
    }

    // === helpers ===

    private Bitmap draw() {
        Bitmap b = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
        sky.draw(new Canvas(b));
        return b;
    }

    /** Bottom-left pixel: below the stars and left of the day bar. */
    private int corner() {
        return draw().getPixel(1, (int) h - 1);
    }

    /**
     * Follows the wall's layout: 28 cells span 89% of the width from a 5.5% margin, and each gap
     * is 0.32 of a 28th of that span. With w=1000: total 890, gap ≈10.17, cellW ≈21.97, so column
     * 27's centre is at 55 + 27·32.14 + 10.99 ≈ 934.
     */
    private int column(Bitmap wall, int i) {
        float total = w * 0.89f;
        float gap = total / 28 * 0.32f;
        float cellW = (total - gap * 27) / 28;
        // Samples the cell's horizontal centre at mid-height, where a column shows halfway between
        // its top and bottom colours.
        return wall.getPixel((int) (w * 0.055f + i * (cellW + gap) + cellW / 2), (int) (h / 2));
    }

    private int litPixelsOnMiddleRow() {
        Bitmap b = draw();
        int lit = 0;
        for (int x = 0; x < w; x++) {
            if (b.getPixel(x, (int) (h / 2)) != Color.BLACK) lit++;
        }
        return lit;
    }

    /**
     * Sums the absolute channel differences and ignores alpha; black against white gives 765.
     */
    private static int distance(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    /**
     * A summed tolerance of 12 allows small rounding in blended and eased colours.
     */
    private static void assertClose(int expected, int actual) {
        assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
                distance(expected, actual) <= 12);
    }

    /**
     * Builds keys as d:yyyy-MM-dd for the local day, the key form the app's stored days are read
     * and written under here.
     */
    private static String dayKey(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, daysFromToday);
        return "d:" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    private void press(float x, float y) {
        // Every later event in the gesture carries this down time, as a real gesture does.
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y);
    }

    private void touch(int action, float x, float y) {
        // The event time comes from the looper's uptime, so gaps made by idle() reach the view as
        // real elapsed time.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        sky.dispatchTouchEvent(e);
        e.recycle();
    }

    private void tap(float x, float y) {
        press(x, y);
        idle(50);
        touch(MotionEvent.ACTION_UP, x, y);
        // 400 ms of idle lets the 300 ms tap confirmation fire before the next step.
        idle(400);
    }

    private void doubleTap() {
        press(w / 2, h / 2);
        idle(50);
        touch(MotionEvent.ACTION_UP, w / 2, h / 2);
        // The second press comes 150 ms after the first, so the pair counts as a double tap.
        idle(100);
        tap(w / 2, h / 2);
    }

    private void longPress() {
        press(w / 2, h / 2);
        // A one-second hold, long enough for the view to treat it as a long press.
        idle(1000);
        touch(MotionEvent.ACTION_UP, w / 2, h / 2);
    }

    private static void idle(long ms) {
        // Runs every main-looper task due within the span and moves forward the clock that the
        // instrumented SkyView reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
