/*
 * Draws the sky scene as a live wallpaper, repainting about once a minute and only while the
 * wallpaper is visible and the screen is on. Each ZillEngine owns one off-screen SkyView, which is
 * sized to the surface and drawn straight onto the locked surface canvas. Two flags, visible and
 * screenOn, gate a self-rescheduling ticker on the main-thread Handler. Visibility callbacks and a
 * screen on/off/unlock receiver update those flags and restart or cancel the ticker, redrawing at
 * once whenever drawing resumes. Surface and engine teardown cancel pending ticks, and onDestroy
 * clears sky so any late draw returns early.
 */
package ma.safra.zill;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * Live sky wallpaper. Renders the sky scene (SkyView) to the wallpaper
 * surface once per minute. Drawing only while the wallpaper is visible and
 * the screen is on keeps it battery-light.
 */
public class ZillWallpaperService extends WallpaperService {

    /** One frame per minute. */
    private static final long FRAME_INTERVAL_MS = 60_000L;

    @Override
    public Engine onCreateEngine() {
        // Each engine keeps its own SkyView, handler and receiver, so a preview and the active
        // wallpaper do not share state.
        return new ZillEngine();
    }

    private class ZillEngine extends Engine {

        private SkyView sky;
        /**
         * Ticks are posted to the main looper, the same thread that receives the broadcasts, so
         * the flags are read and written on one thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean visible = false;
        private boolean screenOn = true;
        private BroadcastReceiver screenReceiver;

        private final Runnable ticker = new Runnable() {
            @Override public void run() {
                // When either flag is false the ticker simply stops rescheduling itself; only
                // onVisibilityChanged or the screen receiver post it again.
                if (!visible || !screenOn) return;
                drawFrame();
                handler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // With offset notifications off, the sky does not shift when the home screen pages
            // scroll.
            setOffsetNotificationsEnabled(false);
            setTouchEventsEnabled(false);  // don't consume touches on the home screen
            sky = new SkyView(ZillWallpaperService.this);
            registerScreenReceiver();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The pending tick is cancelled before the receiver is removed and sky is cleared, so
            // no queued frame runs against a finished engine.
            handler.removeCallbacks(ticker);
            unregisterScreenReceiver();
            sky = null;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Layout comes before drawing so the first frame uses the new surface size.
            layoutSky(width, height);
            drawFrame();
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            super.onSurfaceRedrawNeeded(holder);
            drawFrame();
        }

        @Override
        public void onVisibilityChanged(boolean vis) {
            super.onVisibilityChanged(vis);
            visible = vis;
            // Any pending tick is always removed first, so repeated visibility changes never leave
            // two tickers running at once.
            handler.removeCallbacks(ticker);
            if (visible && screenOn) {
                drawFrame();
                handler.postDelayed(ticker, FRAME_INTERVAL_MS);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing visible makes a tick that is already queued return without posting again.
            visible = false;
            handler.removeCallbacks(ticker);
        }

        private void registerScreenReceiver() {
            screenReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    String a = i.getAction();
                    if (Intent.ACTION_SCREEN_OFF.equals(a)) {
                        // Turning the screen off stops the loop until a SCREEN_ON or USER_PRESENT
                        // broadcast arrives.
                        screenOn = false;
                        handler.removeCallbacks(ticker);
                    } else if (Intent.ACTION_SCREEN_ON.equals(a)
                            || Intent.ACTION_USER_PRESENT.equals(a)) {
                        screenOn = true;
                        if (visible) {
                            // Catch up immediately on unlock/wake.
                            drawFrame();
                            // The existing tick is removed before re-posting, because both
                            // SCREEN_ON and USER_PRESENT can arrive for a single wake.
                            handler.removeCallbacks(ticker);
                            handler.postDelayed(ticker, FRAME_INTERVAL_MS);
                        }
                    }
                }
            };
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_SCREEN_OFF);
            f.addAction(Intent.ACTION_SCREEN_ON);
            f.addAction(Intent.ACTION_USER_PRESENT);
            // If registration fails, screenOn stays true and drawing is then gated by visibility
            // alone.
            try { registerReceiver(screenReceiver, f); } catch (Exception ignored) {}
        }

        private void unregisterScreenReceiver() {
            if (screenReceiver != null) {
                try { unregisterReceiver(screenReceiver); } catch (Exception ignored) {}
                screenReceiver = null;
            }
        }

        private void layoutSky(int w, int h) {
            // Skipped when the engine is destroyed or the size is not yet known.
            if (sky == null || w <= 0 || h <= 0) return;
            sky.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            sky.layout(0, 0, w, h);
        }

        private void drawFrame() {
            SurfaceHolder holder = getSurfaceHolder();
            if (holder == null || sky == null) return;
            Rect frame = holder.getSurfaceFrame();
            if (frame == null || frame.width() <= 0 || frame.height() <= 0) return;
            // Re-layout if the surface size changed (e.g. orientation/fold).
            if (sky.getWidth() != frame.width() || sky.getHeight() != frame.height()) {
                layoutSky(frame.width(), frame.height());
            }
            Canvas c = null;
            try {
                c = holder.lockCanvas();
                // lockCanvas can return null when the surface is not ready; the frame is then
                // skipped with nothing to unlock.
                if (c == null) return;
                // Filling opaquely first replaces whatever the previous frame left on the surface
                // before the sky is drawn over it.
                c.drawColor(0xFF04060E);        // deep night backdrop
                sky.draw(c);
            } catch (Exception ignored) {
                // Surface may be torn down mid-frame; never crash the wallpaper.
            } finally {
                // The canvas is posted only if the lock succeeded; posting always runs, even after
                // a draw error, so the surface is never left locked.
                if (c != null) {
                    try { holder.unlockCanvasAndPost(c); } catch (Exception ignored) {}
                }
            }
        }
    }
}
