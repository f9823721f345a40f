/*
 * Publishes a rounded, translucent-edged snapshot of the sky scene as a home-screen widget image,
 * and makes a tap on it open MainActivity. onUpdate, onAppWidgetOptionsChanged and the static
 * refreshAll all funnel into render, which reads the widget's reported size, sizes a bitmap under
 * a pixel cap, and has SkyView draw into it off-screen. It then adds a border, wraps the bitmap in
 * RemoteViews and pushes it to the widget host. Every instance is rendered independently, and a
 * failure for one widget id is swallowed without affecting the others.
 */
package ma.safra.zill;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

public class SkyWidgetProvider extends AppWidgetProvider {

    // Cap memory usage: source bitmap is never larger than this many pixels.
    private static final long MAX_PIXELS = 160_000L; // ~400x400 max

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The ids come from the system, and each one is redrawn at its own current size.
        for (int id : appWidgetIds) {
            render(context, appWidgetManager, id);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // A resize changes the reported min width and height, so the bitmap must be rebuilt to
        // match the new cell size.
        render(context, appWidgetManager, appWidgetId);
    }

    /** Re-render every Sky widget instance. Safe to call from anywhere. */
    public static void refreshAll(Context context) {
        try {
            AppWidgetManager am = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, SkyWidgetProvider.class);
            int[] ids = am.getAppWidgetIds(cn);
            // No placed widgets means nothing to draw, so it returns before any bitmap work.
            if (ids == null || ids.length == 0) return;
            for (int id : ids) render(context, am, id);
        } catch (Exception ignored) {}
    }

    private static void render(Context context, AppWidgetManager am, int widgetId) {
        try {
            Bundle opts = am.getAppWidgetOptions(widgetId);
            // Sizes are in dp, falling back to 250x110 when the host has not reported them or
            // reports zero or negative values.
            int minW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
            int minH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
            if (minW <= 0) minW = 250;
            if (minH <= 0) minH = 110;

            float density = context.getResources().getDisplayMetrics().density;
            // Converts dp to pixels with floors of 120x80 so even a tiny or odd report yields a
            // drawable bitmap.
            int targetWpx = Math.max(120, (int) (minW * density));
            int targetHpx = Math.max(80, (int) (minH * density));
            // Scale down if it would exceed the memory cap
            long pixels = (long) targetWpx * targetHpx;
            double scale = 1.0;
            // Scaling both sides by the square root keeps the aspect ratio while bringing the area
            // to the cap. For example, 250x110 dp at density 3 gives 750x330 = 247,500 px, so
            // scale = sqrt(160000/247500) ≈ 0.804 and the bitmap becomes 603x265 = 159,795 px.
            if (pixels > MAX_PIXELS) scale = Math.sqrt((double) MAX_PIXELS / pixels);
            int drawW = Math.max(120, (int) (targetWpx * scale));
            int drawH = Math.max(80, (int) (targetHpx * scale));

            Bitmap bmp = Bitmap.createBitmap(drawW, drawH, Bitmap.Config.ARGB_8888);
            // Keep the bitmap transparent OUTSIDE the rounded card so the launcher
            // composites the rounded rect directly over the wallpaper — no flat box.
            bmp.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(bmp);

            // Rounded card clip so the sky corners match the rest of the widget.
            float r = 20 * density * (float) scale;
            Path clip = new Path();
            clip.addRoundRect(new RectF(0, 0, drawW, drawH), r, r, Path.Direction.CW);
            // The clip is saved so that restore() removes it after the sky is drawn; the border
            // below is then drawn unclipped.
            canvas.save();
            canvas.clipPath(clip);

            // A fresh SkyView is created per render and never attached to a window. It has to be
            // measured and laid out to the bitmap size before draw, or it would draw at zero size.
            SkyView sky = new SkyView(context);
            // Render the sky to the full widget size.
            sky.measure(View.MeasureSpec.makeMeasureSpec(drawW, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(drawH, View.MeasureSpec.EXACTLY));
            sky.layout(0, 0, drawW, drawH);
            sky.draw(canvas);
            canvas.restore();

            // Thin glass border so the card stays visually distinct over the wallpaper.
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(Math.max(1f, 1.2f * density * (float) scale));
            // Translucent white, so the wallpaper still shows through the edge line.
            border.setColor(0x2EFFFFFF);
            // Insetting the rect by half the stroke keeps the whole line inside the bitmap;
            // otherwise the outer half of the stroke would be cut off at the edges.
            float strokeHalf = border.getStrokeWidth() / 2f;
            canvas.drawRoundRect(new RectF(strokeHalf, strokeHalf,
                    drawW - strokeHalf, drawH - strokeHalf), r, r, border);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sky);
            views.setImageViewBitmap(R.id.widget_image, bmp);

            // Tap the sky to open the app.
            Intent launch = new Intent(context, MainActivity.class);
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // Request code 0 with FLAG_UPDATE_CURRENT means every widget instance shares one
            // PendingIntent, and each render replaces its extras.
            PendingIntent pi = PendingIntent.getActivity(context, 0, launch, piFlags);
            views.setOnClickPendingIntent(R.id.widget_root, pi);

            // Nothing reaches the widget unless this call completes; any earlier exception leaves
            // the previous image in place.
            am.updateAppWidget(widgetId, views);
        } catch (Exception ignored) {
            // A failed render is silently skipped.
        }
    }
}
