package com.quavelor.iris.fullwave;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's surface behind a SurfaceView. Robolectric's own holder gives no canvas,
 * so this one locks a Canvas on a Bitmap of the view's size, as a device surface does once the
 * view is laid out, and tells the callbacks surfaceCreated then, waiting for the first frame.
 * Before the view has a size there is no surface and lockCanvas returns null. A drawn window shows
 * the surface's last frame at the view's place.
 */
@Implements(SurfaceView.class)
public class SurfaceShadow extends ShadowSurfaceView {

    @RealObject
    private SurfaceView view;
    private Bitmap bitmap;
    private volatile int frames = 0;
    private boolean created = false;

    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            if (view.getWidth() == 0 || view.getHeight() == 0)
                return null;
            if (bitmap == null || bitmap.getWidth() != view.getWidth() || bitmap.getHeight() != view.getHeight())
                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frames++;
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (created || view.getWidth() == 0 || view.getHeight() == 0)
                return;
            created = true;
            int before = frames;
            for (SurfaceHolder.Callback callback : ((FakeSurfaceHolder) holder).getCallbacks())
                callback.surfaceCreated(holder);
            long end = System.currentTimeMillis() + 5000;
            while (frames == before && System.currentTimeMillis() < end)
                Thread.yield();
        });
    }

    /**
     * The window shows the surface where the view is: a drawn window (a screenshot) gets the last
     * frame at the view's place.
     */
    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        if (bitmap != null)
            canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Implementation
    public void draw(Canvas canvas) {
        dispatchDraw(canvas);
    }

    /**
     * The last frame drawn on the surface, or null before the first.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
