/*
 * Draws a full-screen sky whose gradient, sun disc and bottom bar follow the local clock and
 * sunrise and sunset times computed from the fixed LAT and LON. Touch input moves the view between
 * three modes: the sky, a slowly growing "patience" disc, and a wall of 28 daily colour columns.
 * The sky reads live time and can be previewed up to twelve hours either way by a horizontal drag.
 * onShown saves the current day's colours to SharedPreferences, and drawWall reads them back to
 * colour each column. Both the sky and the wall get their colours from sunTimes and colorsFor.
 */
package ma.safra.zill;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * SkyView — السماء.
 * <ul>
 *   <li>الخلفية: تدرّج سماء حسب الساعة و وقتي الشروق و الغروب.</li>
 *   <li>الشمس: قرص يتحرّك على خط الأفق من الشروق إلى الغروب.</li>
 *   <li>الشريط السفلي: ما بقي من النهار (أو من الليل).</li>
 *   <li>الوقت: يظهر عند النقر أو السحب الأفقي ثم يختفي تدريجياً.</li>
 *   <li>نقرتان: وضع الصبر. ضغطة طويلة أو سحب لأعلى: جدار الأيام.</li>
 * </ul>
 * الموقع في الثابتين LAT و LON.
 */
public class SkyView extends View {

    // === الموقع (عدّل هنا لمدينتك) ===
    private static final double LAT = 33.5731;     // خط العرض
    /**
     * Longitude is negative west of Greenwich; sunTimes divides it by 15 to shift solar noon by
     * whole and fractional hours.
     */
    private static final double LON = -7.5898;    // خط الطول
    // توقيتك المحلي يُقرأ تلقائياً من هاتفك.

    // === الأنماط ===
    private static final int MODE_SKY = 0;
    /**
     * Only one mode is active at a time; onDraw picks the drawing method from it, and it decides
     * how often the view redraws.
     */
    private static final int MODE_PATIENCE = 1;
    private static final int MODE_WALL = 2;

    /**
     * The first and last colour stops of colorsFor use these, so the darkest sky matches the
     * view's plain background colour.
     */
    private static final int NIGHT_TOP = 0xFF04060E;
    private static final int NIGHT_BOT = 0xFF0A1020;

    // === الأدوات (تُعاد استخدامها) ===
    private final Paint skyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These Paints are shared across frames and draw methods, so each use sets colour, alpha,
     * style and shadow before drawing, and drawing code resets the shader or style it changed.
     */
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint goldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for every rounded rectangle in drawWall, so no rectangle is allocated per column per
     * frame.
     */
    private final RectF tmpRect = new RectF();

    /**
     * Stores one entry per day under "d:yyyy-MM-dd", written by onShown and read by drawWall.
     */
    private SharedPreferences prefs;
    /**
     * The pattern is fixed when the view is built, so changing the 12/24-hour system setting later
     * has no effect until the view is recreated.
     */
    private final SimpleDateFormat timeFmt;
    private final GestureDetector gesture;

    // === الحالة ===
    private int mode = MODE_SKY;
    /**
     * Width and height start at 1 and never drop below 1, so divisions such as 1440f / w cannot
     * divide by zero.
     */
    private float w = 1f;
    private float h = 1f;
    private float horizonY = 1f;
    private float goldY = 1f;
    /**
     * Pixels per dp, used to scale stroke widths, touch thresholds and shadows.
     */
    private float density = 1f;

    // تقديم الوقت بالسحب (دقائق)
    private float previewMinutes = 0f;
    /**
     * Set only after the finger moves more than 10dp horizontally and more horizontally than
     * vertically, so small wobbles during a tap do not scrub time.
     */
    private boolean dragging = false;
    /**
     * Reset on every drag step, so each move event adds only the distance since the previous
     * event.
     */
    private float dragStartX = 0f;
    private float dragStartY = 0f;
    /**
     * Wall-clock millisecond deadline until which the time text is drawn; drawSky fades it in and
     * out from the time remaining.
     */
    private long showTimeUntil = 0;
    /**
     * Taken from elapsedRealtime, so the patience cycle keeps counting correctly even if the wall
     * clock is changed.
     */
    private long patienceStart = 0;

    // نجوم ثابتة (بذرة ثابتة حتى لا تتبدّل)
    private float[] starX, starY, starR;

    // حفظ ألوان أيام سابقة (yyyy-MM-dd -> top:bot بالـ hex)
    private final SimpleDateFormat dateKey = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public SkyView(Context context) {
        super(context);
        // density must be read before any dp-based value, such as the line stroke width at the end
        // of this constructor.
        density = getResources().getDisplayMetrics().density;
        prefs = context.getSharedPreferences("zill", Context.MODE_PRIVATE);
        // "h:mm" carries no AM/PM marker, so in 12-hour mode morning and evening read the same.
        String pattern = DateFormat.is24HourFormat(context)
                ? "HH:mm" : "h:mm";
        timeFmt = new SimpleDateFormat(pattern, Locale.getDefault());
        // The background colour shows until the first onDraw paints the gradient.
        setBackgroundColor(NIGHT_TOP);

        // نجوم ثابتة بمولّد ثابت النتائج
        Random rnd = new Random(20261116L);
        starX = new float[90];
        starY = new float[90];
        starR = new float[90];
        for (int i = 0; i < 90; i++) {
            starX[i] = rnd.nextFloat();
            // Vertical positions stay within the top 72% of the height, which keeps stars above
            // the horizon line at 79.5%.
            starY[i] = rnd.nextFloat() * 0.72f;   // تبقى في الجزء العلوي من السماء
            // Radius runs from 0.5 to 2.0 before it is multiplied by density in drawStars.
            starR[i] = 0.5f + rnd.nextFloat() * 1.5f;
        }

        gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets the detector keep the gesture and later report taps,
            // long presses and double taps.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) { handleTap(e.getX(), e.getY()); return true; }
            @Override public void onLongPress(MotionEvent e) { handleLongPress(); }
            @Override public boolean onDoubleTap(MotionEvent e) { handleDoubleTap(); return true; }
        });

        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setStrokeWidth(1.1f * density);
        goldPaint.setStrokeCap(Paint.Cap.ROUND);
        starPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onSizeChanged(int nw, int nh, int ow, int oh) {
        w = Math.max(1, nw);
        h = Math.max(1, nh);
        // The horizon sits at 79.5% of the height and the day bar at 95.5%; both are recomputed on
        // every size change.
        horizonY = h * 0.795f;
        // الشريط السفلي بأسفل الشاشة
        goldY = h * 0.955f;
    }

    /**
     * يُستدعى حين تظهر الشاشة.
     */
    public void onShown() {
        Calendar now = Calendar.getInstance();
        // sunTimes gives sunrise and sunset as decimal local hours; the colours stored here are
        // for hour 12.0, which is not the computed solar noon.
        double[] slr = sunTimes(now);
        // نخزّن لون هذا اليوم (نأخذ لحظة الظهيرة كمعيار للون)
        int[] c = colorsFor(12.0, slr[0], slr[1]);
        String key = "d:" + dateKey.format(now.getTime());
        // The value is two 8-digit hex ARGB colours joined by a colon, such as
        // "ff04060e:ff0a1020". Writing again on the same day overwrites that day's entry.
        prefs.edit().putString(key, hex(c[0]) + ":" + hex(c[1])).apply();
        // A zero deadline hides the time text as soon as the view appears.
        showTimeUntil = 0;
        invalidate();
    }

    public void onHidden() {
        // لا تُبقي الشاشة مضاءة بعد الإخفاء
        setKeepScreenOn(false);
    }

    // ============================================================
    // اللمس
    // ============================================================

    private void handleTap(float x, float y) {
        // في وضع السماء تكشف النقرة الوقت
        if (mode == MODE_SKY) {
            // A tap shows the time for 2000 ms; drawSky fades it in over the first 350 ms and out
            // over the last 350 ms.
            showTimeUntil = System.currentTimeMillis() + 2000;
            invalidate();
            return;
        }
        // زر الإعدادات أسفل جدار الأيام يفتح شاشة الإعداد
        if (mode == MODE_WALL && y > h * 0.845f) {
            try {
                Intent i = new Intent(getContext(), SetupActivity.class);
                // A new-task flag is needed when the view's context is not an Activity. Any
                // failure to start the screen is swallowed and leaves the mode unchanged.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            } catch (Exception ignore) { /* لا شيء */ }
            return;
        }
        // في الأوضاع الأخرى تعيد النقرة إلى السماء
        mode = MODE_SKY;
        setKeepScreenOn(false);
        invalidate();
    }

    /**
     * A double tap toggles patience mode. Entering it restarts the cycle from zero and keeps the
     * screen on while the disc grows.
     */
    private void handleDoubleTap() {
        if (mode == MODE_PATIENCE) {
            mode = MODE_SKY;
            setKeepScreenOn(false);
        } else {
            mode = MODE_PATIENCE;
            patienceStart = SystemClock.elapsedRealtime();
            setKeepScreenOn(true);
        }
        invalidate();
    }

    private void handleLongPress() {
        // A long press toggles between the wall and the sky; from patience mode it goes to the
        // wall and clears the keep-screen-on flag.
        mode = (mode == MODE_WALL) ? MODE_SKY : MODE_WALL;
        setKeepScreenOn(false);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Every event goes to the gesture detector first, so taps and long presses are seen even
        // when the manual drag logic below returns early.
        gesture.onTouchEvent(e);
        int a = e.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN) {
            dragging = false;
            dragStartX = e.getX();
            dragStartY = e.getY();
        } else if (a == MotionEvent.ACTION_MOVE) {
            if (mode == MODE_SKY) {
                float dx = e.getX() - dragStartX;
                float dy = e.getY() - dragStartY;
                if (!dragging && Math.abs(dx) > 10 * density && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                }
                if (dragging) {
                    // سحب لليسار = أمام (ساعات قادمة)
                    float minutesPerPx = 1440f / w;
                    previewMinutes -= dx * minutesPerPx;
                    // The preview is limited to 720 minutes, twelve hours, either way from now.
                    if (previewMinutes > 720f) previewMinutes = 720f;
                    if (previewMinutes < -720f) previewMinutes = -720f;
                    dragStartX = e.getX();
                    // A short deadline keeps the time visible while dragging; drawSky extends it
                    // while the preview is still away from now.
                    showTimeUntil = System.currentTimeMillis() + 900;
                    invalidate();
                    return true;
                }
            }
        } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
            // سحب لأعلى = جدار الأيام
            if (mode == MODE_SKY && !dragging) {
                float dy = e.getY() - dragStartY;
                if (dy < -120 * density && Math.abs(previewMinutes) < 1f) {
                    mode = MODE_WALL;
                    invalidate();
                }
            }
            dragging = false;
        }
        // Returning true claims every gesture for this view.
        return true;
    }

    // ============================================================
    // الرسم
    // ============================================================

    @Override
    protected void onDraw(Canvas c) {
        long now = System.currentTimeMillis();
        if (mode == MODE_SKY) {
            drawSky(c, now);
        } else if (mode == MODE_PATIENCE) {
            drawPatience(c);
        } else {
            drawWall(c);
        }
        // إعادة الرسم: كل ثانية عند السكون، و مع كل إطار عند الحركة
        if (mode == MODE_SKY) {
            // Redraws run every frame while the preview is easing back or the time text is fading,
            // and every second otherwise. Patience mode always animates; the wall redraws only
            // when invalidated.
            boolean busy = dragging || Math.abs(previewMinutes) > 0.05f
                    || System.currentTimeMillis() < showTimeUntil;
            if (busy) {
                postInvalidateOnAnimation();
            } else {
                // مرة كل ثانية تكفي
                postInvalidateDelayed(1000);
            }
        } else if (mode == MODE_PATIENCE) {
            postInvalidateOnAnimation();
        }
    }

    private void drawSky(Canvas c, long now) {
        Calendar cal = Calendar.getInstance();
        // Decimal local hour, for example 14:30:36 gives 14.51.
        double base = cal.get(Calendar.HOUR_OF_DAY)
                + cal.get(Calendar.MINUTE) / 60.0
                + cal.get(Calendar.SECOND) / 3600.0;
        // يعود الوقت تدريجياً إلى الآن بعد رفع الإصبع
        if (!dragging && Math.abs(previewMinutes) > 0.05f) {
            previewMinutes *= 0.80f;
            if (Math.abs(previewMinutes) < 0.05f) previewMinutes = 0f;
        }
        double hour = base + previewMinutes / 60.0;
        // Wraps the hour into 0 to 24: 24.5 becomes 0.5, and -0.5 becomes 23.5.
        hour = ((hour % 24.0) + 24.0) % 24.0;

        // Sunrise and sunset always come from today's date, even when the preview crosses
        // midnight.
        double[] slr = sunTimes(cal);
        double sr = slr[0], ss = slr[1];
        int[] colors = colorsFor(hour, sr, ss);

        // الخلفية
        skyPaint.setShader(new LinearGradient(0, 0, 0, h, colors[0], colors[1], Shader.TileMode.CLAMP));
        skyPaint.setAlpha(255);
        c.drawRect(0, 0, w, h, skyPaint);
        skyPaint.setShader(null);

        // نجوم مع الليل
        drawStars(c, colors[1], now);

        // === خط الأفق ===
        linePaint.setAlpha(255);
        linePaint.setColor(0x66FFFFFF);
        linePaint.setStrokeWidth(1.1f * density);
        c.drawLine(0, horizonY, w, horizonY, linePaint);

        // === موضع الشمس على الأفق ===
        boolean day = hour >= sr && hour <= ss;
        // t is the fraction of the current day or night that has passed. With sunrise 6 and sunset
        // 20, 13:00 gives (13 - 6) / 14 = 0.5. At night, 02:00 becomes 26 and gives (26 - 20) /
        // (30 - 20) = 0.6. The 0.001 floor avoids division by zero when sunrise and sunset meet.
        float t;
        if (day) {
            t = (float) ((hour - sr) / Math.max(0.001, ss - sr));
        } else {
            // ضمن الليل: من الغروب إلى الشروق
            double hh = (hour < sr) ? hour + 24.0 : hour;
            t = (float) ((hh - ss) / Math.max(0.001, (sr + 24.0) - ss));
        }
        t = clamp(t, 0f, 1f);

        // The disc travels between 9% and 91% of the width, so t = 0.5 puts it at the centre and a
        // large disc at either end stays on screen.
        float sx = w * (0.09f + t * 0.82f);
        float sy = horizonY;   // الشمس تبقى على الخط الأفقي
        float discR = w * (day ? 0.046f : 0.036f);

        int discColor = day ? 0xFFFFF1CE : 0xFFE3EBF7;
        // A soft radial glow six radii wide is drawn under the disc, warm by day and cool at
        // night.
        glowPaint.setShader(new RadialGradient(sx, sy, discR * 6f,
                day ? 0x55FFE6B0 : 0x3390A8D0, 0x00FFFFFF, Shader.TileMode.CLAMP));
        c.drawCircle(sx, sy, discR * 6f, glowPaint);
        glowPaint.setShader(null);

        discPaint.setColor(discColor);
        discPaint.setShadowLayer(discR * 1.4f, 0, 0,
                day ? 0x88FFD9A0 : 0x5590A8D0);
        c.drawCircle(sx, sy, discR, discPaint);
        discPaint.clearShadowLayer();

        // === الشريط السفلي ===
        drawDayLine(c, hour, sr, ss, day);

        // === الوقت ===
        if (Math.abs(previewMinutes) > 0.5f) {
            // While a preview is active, the deadline is kept at least 400 ms ahead, so the text
            // stays visible until the preview eases back.
            showTimeUntil = Math.max(showTimeUntil, System.currentTimeMillis() + 400);
        }
        long remain = showTimeUntil - System.currentTimeMillis();
        if (remain > 0) {
            // Alpha follows the remaining time. Above 1650 ms it fades in (a tap's 2000 ms starts
            // at 0, and 1825 ms gives 0.5), between 350 and 1650 ms it is fully opaque, and below
            // 350 ms it fades out. Drag deadlines of 900 or 400 ms start fully opaque.
            float alpha = remain < 350 ? remain / 350f
                    : (remain > 1650 ? 1f - (remain - 1650) / 350f : 1f);
            alpha = clamp(alpha, 0f, 1f);
            String text;
            // A preview shows the previewed hour; otherwise the live clock is shown.
            if (Math.abs(previewMinutes) > 0.5f) {
                text = formatHour(hour);
            } else {
                text = timeFmt.format(new Date(now));
            }
            drawTimeText(c, text, alpha);
        }
    }

    private void drawStars(Canvas c, int bottomColor, long now) {
        // Weighted luminance of the bottom sky colour, from 0 to 1.
        float lum = (Color.red(bottomColor) * 0.3f + Color.green(bottomColor) * 0.59f
                + Color.blue(bottomColor) * 0.11f) / 255f;
        // Stars are fully visible when luminance is 0.10 or less and hidden at 0.55 or more, so
        // they fade in through dusk and out at dawn.
        float vis = clamp((0.55f - lum) / 0.45f, 0f, 1f);
        if (vis <= 0.02f) return;
        for (int i = 0; i < starX.length; i++) {
            // Each star's twinkle is a sine with its own phase offset, so the factor varies
            // between 0.1 and 1.0.
            float flick = 0.55f + 0.45f * (float) Math.sin(now * 0.0006 + i * 1.7);
            starPaint.setColor(0xFFFFFFFF);
            starPaint.setAlpha((int) (255 * vis * flick * 0.80f));
            // With round caps, drawPoint draws a dot whose diameter is the stroke width, never
            // less than 1.2dp.
            starPaint.setStrokeWidth(Math.max(1.2f * density, starR[i] * density));
            c.drawPoint(starX[i] * w, starY[i] * h, starPaint);
        }
    }

    private void drawDayLine(Canvas c, double hour, double sr, double ss, boolean day) {
        // إطار الشريط الباهت — يُظهر المسار دائماً
        float left = w * 0.070f;
        float len = w * 0.86f;
        float right = left + len;

        linePaint.setAlpha(255);
        linePaint.setColor(0x22FFFFFF);
        linePaint.setStrokeWidth(2.2f * density);
        c.drawLine(left, goldY, right, goldY, linePaint);

        float frac;
        int color;
        // The bar shows what remains. With sunrise 6 and sunset 20, 13:00 gives (20 - 13) / 14 =
        // 0.5, so half the track is gold; at night the same is measured towards the next sunrise.
        if (day) {
            // النهار: يبدأ كاملاً عند الشروق و يتناقص حتى الغروب
            frac = (float) ((ss - hour) / Math.max(0.001, ss - sr));
            color = 0xFFE8C27A;
        } else {
            // الليل: يبدأ كاملاً عند الغروب و يتناقص حتى الشروق
            double hh = (hour < sr) ? hour + 24.0 : hour;
            frac = (float) (((sr + 24.0) - hh) / Math.max(0.001, (sr + 24.0) - ss));
            color = 0xFF8FA3C4;
        }
        frac = clamp(frac, 0f, 1f);

        goldPaint.setColor(color);
        // Alpha is set after setColor, because setColor also replaces the alpha.
        goldPaint.setAlpha(day ? 255 : 130);   // باهت ليلاً
        goldPaint.setStrokeWidth(2.2f * density);
        goldPaint.setShadowLayer(7f * density, 0, 0, day ? 0x66E8C27A : 0x338FA3C4);
        float rightX = left + len * frac;
        c.drawLine(left, goldY, rightX, goldY, goldPaint);
        goldPaint.clearShadowLayer();
    }

    private void drawTimeText(Canvas c, String text, float alpha) {
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setAlpha((int) (235 * alpha));
        textPaint.setTextSize(w * 0.185f);
        textPaint.setShadowLayer(16f * density, 0, 0, 0x66000000);
        // Text size is tied to the width, and the centre alignment from the constructor places the
        // text at the horizontal middle.
        c.drawText(text, w / 2f, h * 0.315f, textPaint);
        textPaint.clearShadowLayer();
    }

    private void drawPatience(Canvas c) {
        // وضع الصبر: قرص ينمو ببطء على خلفية سوداء
        c.drawColor(0xFF000000);
        float elapsed = (SystemClock.elapsedRealtime() - patienceStart) / 1000f;
        float cycle = 20f * 60f; // 20 دقيقة
        // The disc grows over a 1200-second cycle and then starts again small. At 600 s, p = 0.5,
        // the radius is 0.2w × (0.485 + 0.03) ≈ 0.103w, and alpha is 255 × 0.775 times the
        // flicker.
        float p = (elapsed % cycle) / cycle;
        float r = Math.max(w * 0.005f, 0.20f * w * (p * 0.97f + 0.03f));
        float cx = w / 2f, cy = h / 2f;
        float flick = 0.86f + 0.14f * (float) Math.sin(elapsed * 1.1);
        int a = (int) (255 * (1f - p * 0.45f) * flick);

        // هالة خفيفة
        glowPaint.setShader(new RadialGradient(cx, cy, r * 7f,
                (a / 3 << 24) | 0xFFF4E0, 0x00FFF4E0, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r * 7f, glowPaint);
        glowPaint.setShader(null);

        discPaint.setColor(0xFFFFF7EA);
        discPaint.setAlpha(a);
        discPaint.setShadowLayer(r * 2.2f, 0, 0, 0x66FFF0D0);
        c.drawCircle(cx, cy, r, discPaint);
        discPaint.clearShadowLayer();
    }

    // ============================================================
    // جدار الأيام: سماء ظهيرة آخر 28 يوماً، و اليوم على اليمين
    // ============================================================

    private void drawWall(Canvas c) {
        // Column 27, the last one, is today, and column 0 is 27 days earlier.
        final int cols = 28;
        final int cur = 27;

        // خلفية الصفحة هادئة
        c.drawColor(0xFF07080C);

        Calendar base = Calendar.getInstance();
        base.set(Calendar.MILLISECOND, 0);

        // أعمدة متساوية العرض مع فجوات بينها
        float hPad = w * 0.055f;
        float rightEnd = w * 0.945f;
        float totalWidth = rightEnd - hPad;
        // With w = 1000 the usable width is 890, each slot is about 31.8, the gap is about 10.2,
        // and cellW is about 22.0, so 28 cells and 27 gaps fill exactly 890.
        float gap = (totalWidth / cols) * 0.32f;
        float cellW = (totalWidth - gap * (cols - 1)) / cols;
        float top = h * 0.20f;
        float bot = h * 0.80f;
        float radius = cellW * 0.42f;

        for (int i = 0; i < cols; i++) {
            // العمود i: من 27 يوماً مضت حتى اليوم
            Calendar day = (Calendar) base.clone();
            // Going back by day of year lets Calendar roll over month and year edges.
            day.add(Calendar.DAY_OF_YEAR, -(cur - i));

            double[] slr = sunTimes(day);
            // Computed noon-hour colours are the fallback for days with no stored entry or an
            // entry that cannot be parsed.
            int[] cl = colorsFor(12.0, slr[0], slr[1]);

            String key = "d:" + dateKey.format(day.getTime());
            String stored = prefs.getString(key, null);
            if (stored != null) {
                String[] parts = stored.split(":");
                if (parts.length == 2) {
                    try {
                        // The values are parsed as long and then narrowed, because an ARGB value
                        // with a high alpha byte such as "ff04060e" is too large for a positive
                        // int parse but fits in a long. The cast keeps the same bits.
                        cl = new int[]{
                            (int) Long.parseLong(parts[0], 16),
                            (int) Long.parseLong(parts[1], 16)
                        };
                    } catch (NumberFormatException ignored) { /* تبقى الألوان المحسوبة */ }
                }
            }

            float x = hPad + i * (cellW + gap);

            // عمود اليوم
            tmpRect.set(x, top, x + cellW, bot);
            wallPaint.setShader(new LinearGradient(x, top, x, bot, cl[0], cl[1], Shader.TileMode.CLAMP));
            c.drawRoundRect(tmpRect, radius, radius, wallPaint);
            wallPaint.setShader(null);

            // إطار اليوم الحالي
            if (i == cur) {
                goldPaint.setColor(0xFFE8C27A);
                goldPaint.setAlpha(210);
                // The outline is drawn in stroke style and then set back to fill, because
                // goldPaint is shared with the day bar and the dot below.
                goldPaint.setStyle(Paint.Style.STROKE);
                goldPaint.setStrokeWidth(1.6f * density);
                goldPaint.setShadowLayer(6f * density, 0, 0, 0x55E8C27A);
                // The frame sits 3dp outside the column on every side, and its corner radius grows
                // by the same amount so it follows the column's curve.
                tmpRect.set(x - 3f * density, top - 3f * density,
                            x + cellW + 3f * density, bot + 3f * density);
                c.drawRoundRect(tmpRect, radius + 3f * density, radius + 3f * density, goldPaint);
                goldPaint.clearShadowLayer();
                goldPaint.setStyle(Paint.Style.FILL);

                // نقطة فوق اليوم الحالي
                goldPaint.setColor(0xFFE8C27A);
                goldPaint.setAlpha(230);
                float dotCx = x + cellW / 2f;
                c.drawCircle(dotCx, top - 16f * density, 2.6f * density, goldPaint);
            }
        }

        // زر الإعدادات في الأسفل
        float sx = w / 2f;
        float sy = h * 0.885f;
        goldPaint.setColor(0xFFE8C27A);
        goldPaint.setStyle(Paint.Style.STROKE);
        goldPaint.setStrokeWidth(1.5f * density);
        goldPaint.setAlpha(170);
        goldPaint.setShadowLayer(6f * density, 0, 0, 0x44E8C27A);
        c.drawCircle(sx, sy, 5.5f * density, goldPaint);
        goldPaint.clearShadowLayer();
        goldPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFFB6BFCE);
        textPaint.setAlpha(150);
        textPaint.setTextSize(13f * density);
        // Clears any text shadow left by drawTimeText, since textPaint is shared.
        textPaint.setShadowLayer(0, 0, 0, 0);
        c.drawText("خلفية الهاتف", sx, sy + 24f * density, textPaint);
    }

    // ============================================================
    // الفلك
    // ============================================================

    /**
     * يُعيد [الشروق، الغروب] بالساعات العشرية.
     */
    private double[] sunTimes(Calendar cal) {
        // Day of year 1 to 366 drives the seasonal terms below.
        int n = cal.get(Calendar.DAY_OF_YEAR);
        double latR = Math.toRadians(LAT);
        // Solar declination in radians, ±23.44° over the year; around day 172 the sine is near 1.
        double decl = Math.toRadians(23.44 * Math.sin(2.0 * Math.PI * (284 + n) / 365.0));
        // Cosine of the hour angle at which the sun's centre is 0.833° below the horizon, the
        // usual allowance for refraction and the sun's radius.
        double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(latR) * Math.sin(decl))
                / (Math.cos(latR) * Math.cos(decl));
        // dayLength holds the whole daylight length in hours: acos in degrees times 2 over 15
        // degrees per hour, so cosH = 0 gives 12 hours. Half of it goes on each side of noon.
        double dayLength;
        // At or beyond the polar limits, acos has no value, so fixed lengths of 0.5 or 23.5 hours
        // keep sunrise earlier than sunset.
        if (cosH >= 1.0) dayLength = 0.5;          // قطبية: نهار قصير
        else if (cosH <= -1.0) dayLength = 23.5;   // قطبية: نهار طويل
        else dayLength = Math.toDegrees(Math.acos(cosH)) * 2.0 / 15.0;

        // معادلة الزمن (الدقائق)
        int dn = n - 81;
        double b = 2.0 * Math.PI * dn / 364.0;
        // Equation of time in minutes, the gap between sundial noon and clock noon over the year.
        double eot = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);

        // الظهيرة المحلية بساعات عشرية
        int offsetMillis = TimeZone.getDefault().getOffset(cal.getTimeInMillis());
        double tzHours = offsetMillis / 3600000.0;
        // Local solar noon in clock hours. With an offset of +1 and LON -7.5898, noon is 12 + 1 +
        // 0.506 ≈ 13.51 before the equation-of-time correction.
        double noon = 12.0 + tzHours - (LON / 15.0) - (eot / 60.0);

        return new double[]{noon - dayLength / 2.0, noon + dayLength / 2.0};
    }

    // ============================================================
    // الألوان
    // ============================================================

    /**
     * يُرجع [لون أعلى، لون أسفل] لساعة معينة، وفقاً للشروق و الغروب.
     */
    private int[] colorsFor(double hour, double sunrise, double sunset) {
        // Each stop is offset from sunrise or sunset; the same index in top and bot gives that
        // stop's colours.
        float sr = (float) sunrise, ss = (float) sunset;
        // نقاط التحوّل (بالساعات) — محسوبة من الشروق و الغروب
        float[] t = {
            sr - 3.2f,    // الليل
            sr - 1.0f,    // قبل الفجر
            sr - 0.18f,   // قبيل الشروق
            sr + 0.12f,   // بعد الشروق
            sr + 1.0f,    // الصباح
            sr + 2.4f,    // الضحى
            (sr + ss) / 2f,      // منتصف النهار
            ss - 2.4f,    // العصر
            ss - 1.0f,    // قبل الغروب
            ss - 0.10f,   // قبيل الغروب
            ss + 0.70f,   // بعد الغروب
            ss + 2.00f,   // الشفق
            ss + 5.50f    // الليل
        };
        // ألوان أعلى السماء
        int[] top = {
            NIGHT_TOP, 0xFF101A33, 0xFF243354, 0xFF3B4C74,
            0xFF7FAFD8, 0xFF5AA3DC, 0xFF3E9BE0, 0xFF4E90C6,
            0xFF3E75A8, 0xFF30436E, 0xFF1B2340, NIGHT_TOP, NIGHT_TOP
        };
        // ألوان أسفل السماء
        int[] bot = {
            NIGHT_BOT, 0xFF35304F, 0xFF8A5A63, 0xFFE08A5F,
            0xFFF0D8BC, 0xFFCFE7F6, 0xFFDCEEF9, 0xFFF6DCAF,
            0xFFF8BC72, 0xFFE8794F, 0xFF8E4A5E, NIGHT_BOT, NIGHT_BOT
        };
        // ترتيب النقاط زمنياً
        for (int i = 1; i < t.length; i++) {
            float key = t[i];
            int kT = top[i], kB = bot[i];
            int j = i - 1;
            while (j >= 0 && t[j] > key) {
                t[j + 1] = t[j]; top[j + 1] = top[j]; bot[j + 1] = bot[j];
                j--;
            }
            t[j + 1] = key; top[j + 1] = kT; bot[j + 1] = kB;
        }

        // Hours before the first stop return night colours; after midnight, with sunrise at 6, the
        // first stop is 2.8.
        if (hour <= t[0]) return new int[]{top[0], bot[0]};
        for (int i = 1; i < t.length; i++) {
            // The hour is placed linearly between the two stops around it. With sunrise 6, 7.7
            // lies halfway between 7.0 and 8.4, so f = 0.5. Stops that coincide jump straight to
            // the later colour.
            if (hour <= t[i]) {
                float span = t[i] - t[i - 1];
                float f = span <= 1e-4f ? 1f : (float) ((hour - t[i - 1]) / span);
                return new int[]{lerpColor(top[i - 1], top[i], f), lerpColor(bot[i - 1], bot[i], f)};
            }
        }
        // Hours past the last stop, sunset plus 5.5, stay at night colours.
        return new int[]{top[top.length - 1], bot[bot.length - 1]};
    }

    private String formatHour(double hourFloat) {
        // The modulo turns 23.999 into 1440 minutes and then 0, so it shows as midnight rather
        // than 24:00.
        int total = (int) Math.round(hourFloat * 60) % 1440;
        int hh = total / 60, mm = total % 60;
        // Only hour and minute are replaced on today's date, so only the formatted time matters.
        Calendar tmp = Calendar.getInstance();
        tmp.set(Calendar.HOUR_OF_DAY, hh);
        tmp.set(Calendar.MINUTE, mm);
        tmp.set(Calendar.SECOND, 0);
        return timeFmt.format(tmp.getTime());
    }

    private static int lerpColor(int a, int b, float t) {
        t = clamp(t, 0f, 1f);
        // Each channel is blended on its own and truncated. Halfway between black and white gives
        // 127 per channel.
        int aa = (int) (Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * t);
        int rr = (int) (Color.red(a) + (Color.red(b) - Color.red(a)) * t);
        int gg = (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * t);
        int bb = (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t);
        return Color.argb(aa, rr, gg, bb);
    }

    private static String hex(int c) {
        // Eight lowercase hex digits with the alpha byte included, in the form drawWall parses
        // back.
        return String.format(Locale.US, "%08x", c);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
