/*
 * Renders OpenGL ES 1.x offscreen into a pair of RGB_565 bitmaps through EGL pixmap surfaces, so a
 * plain view can copy finished frames onto its canvas. The call order is initialize, createContext
 * and createSurfaces, then per frame makeCurrent, drawing via getGl, and swapBuffers, while the UI
 * thread calls drawFrame. releaseSurfaces and terminate tear down in reverse. GL always targets
 * the back pair, and swapBuffers exchanges it with the front pair that drawFrame reads. bitmapLock
 * guards the front bitmap reference shared between the two threads.
 */
package com.raldavo.serformance.ui.widgets.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.raldavo.serformance.tools.Journal;

import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GlChartSurface {

    public static class SurfaceCreationException extends Exception {
    }

    /**
     * 16 bits per pixel with 5/6/5 channel bits; chooseConfig demands a config with exactly these
     * sizes so pixmap surfaces match the bitmap layout.
     */
    private static final Bitmap.Config pixelFormat = Bitmap.Config.RGB_565;

    private EGL10 egl = null;
    private EGLDisplay eglDisplay = null;
    private EGLContext eglContext = null;
    private EGLConfig eglConfig = null;

    /**
     * Front pair: surface wraps bitmap, which drawFrame shows; the back pair receives GL
     * rendering.
     */
    private EGLSurface surface = null;
    private EGLSurface backSurface = null;

    /**
     * Front bitmap, read on the UI thread by drawFrame and replaced only while bitmapLock is held.
     */
    private Bitmap bitmap = null;
    private final ReentrantLock bitmapLock = new ReentrantLock();
    private Bitmap backBitmap = null;
    private final Paint paint = new Paint();

    /**
     * Set only after display and config both succeed, so a repeat initialize is a no-op until
     * terminate clears it.
     */
    private boolean initialized = false;

    // Public methods

    public boolean initialize() {
        if (initialized) return true;

        egl = (EGL10) EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_NO_DISPLAY);
        if (eglDisplay == EGL10.EGL_NO_DISPLAY || egl.eglGetError() != EGL10.EGL_SUCCESS){
            Journal.add("ChartView", "Can get GLES display");
            return false;
        }

        // eglInitialize writes the major and minor EGL version into this array.
        int[] version = new int[]{1, 0};
        if(! egl.eglInitialize(eglDisplay, version)){
            Journal.add("ChartView", "Can initialize GLES display");
            eglDisplay = null;
            return false;
        }

        eglConfig = chooseConfig();
        if (eglConfig == null){
            // Unbinds anything current on the display before terminating it.
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglTerminate(eglDisplay);
            eglDisplay = null;
            return false;
        }

        initialized = true;
        return true;
    }

    /**
     * Surfaces and context belong to the display, so they are destroyed before eglTerminate; each
     * step checks for null, so this also works after a partial initialize.
     */
    public void terminate() {
        releaseSurfaces();
        destroyContext();
        if (eglDisplay != null && !EGL10.EGL_NO_DISPLAY.equals(eglDisplay)) {
            egl.eglTerminate(eglDisplay);
            eglDisplay = null;
        }
        egl = null;

        initialized = false;
    }

    /**
     * Drops existing surfaces and context first, so createSurfaces must be called again
     * afterwards; GlChartView does this by setting sizeChanged after each new context.
     */
    public boolean createContext() {
        if (eglConfig == null && eglDisplay != null && eglDisplay != EGL10.EGL_NO_DISPLAY) return false;

        releaseSurfaces();
        destroyContext();

        // No attribute list and no shared context: a default context for the chosen config.
        eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, null);
        if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT ||
                (egl.eglGetError() != EGL10.EGL_SUCCESS)) {
            Journal.addFormatted("ChartView","Can't create context [%d].", egl.eglGetError());
            eglContext = null;
            return false;
        }

        return true;
    }

    /**
     * Allocates two width x height bitmaps, wraps each in a pixmap surface, and returns true only
     * when both surfaces exist; each failure path after allocation recycles both bitmaps and nulls
     * the fields. An OutOfMemoryError becomes SurfaceCreationException so the caller can mark the
     * device unsupported, while EGL failures just return false. At 480x800 each bitmap takes
     * 480*800*2 = 768000 bytes, about 1.5 MB for the pair.
     */
    public boolean createSurfaces(int width, int height) throws SurfaceCreationException {
        releaseSurfaces();

        Bitmap a = null, b = null;

        try {
            a = Bitmap.createBitmap(width, height, pixelFormat);
            b = Bitmap.createBitmap(width, height, pixelFormat);
        }
        catch (OutOfMemoryError e) {
            Journal.add("GL","Out of memory");
            // Only the first bitmap can exist when the error comes from the second allocation.
            if (a != null) {
                a.recycle();
            }
            throw new SurfaceCreationException();
        }
        if (a == null || b == null) {
            if (a != null) {
                a.recycle();
            }
            if (b != null) {
                b.recycle();
            }
            return false;
        }

        // Publishes the new pair under the lock so drawFrame on the UI thread reads the front
        // bitmap only through it.
        bitmapLock.lock();
        bitmap = a;
        backBitmap = b;
        bitmapLock.unlock();

        // Fills the front bitmap with white so the first drawFrame shows white rather than unset
        // pixels.
        new Canvas(bitmap).drawColor(Color.WHITE);

        try {
            surface = egl.eglCreatePixmapSurface(eglDisplay, eglConfig, bitmap, null);
            if (surface == null || surface == EGL10.EGL_NO_SURFACE || (egl.eglGetError() != EGL10.EGL_SUCCESS)) {
                Journal.addFormatted("ChartView","Can't create surface [%d]", egl.eglGetError());

                bitmapLock.lock();
                bitmap.recycle();
                backBitmap.recycle();
                backBitmap = null;
                bitmap = null;
                bitmapLock.unlock();
                surface = null;
                return false;
            }

            backSurface = egl.eglCreatePixmapSurface(eglDisplay, eglConfig, backBitmap, null);
        }
        catch (IllegalArgumentException e) {
            if (surface != null && surface != EGL10.EGL_NO_SURFACE) {
                egl.eglDestroySurface(eglDisplay, surface);
            }
            bitmapLock.lock();
            bitmap.recycle();
            backBitmap.recycle();
            backBitmap = null;
            bitmap = null;
            bitmapLock.unlock();
            backSurface = null;
            surface = null;
            return false;
        }
        if (backSurface == null || backSurface == EGL10.EGL_NO_SURFACE || (egl.eglGetError() != EGL10.EGL_SUCCESS)) {
            Journal.addFormatted("ChartView","Can't create surface [%d]", egl.eglGetError());

            bitmapLock.lock();
            bitmap.recycle();
            backBitmap.recycle();
            backBitmap = null;
            bitmap = null;
            bitmapLock.unlock();
            backSurface = null;
            return false;
        }

        return true;
    }

    /**
     * Unbinds the context before destroying each surface so neither is still current, then
     * recycles both bitmaps. With no display only the bitmaps are cleared.
     */
    public void releaseSurfaces() {
        if(eglDisplay != null) {
            if (surface != null) {
                egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(eglDisplay, surface);
                surface = null;
            }

            if (backSurface != null) {
                egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(eglDisplay, backSurface);
                backSurface = null;
            }
        }

        bitmapLock.lock();
        if(bitmap != null && ! bitmap.isRecycled()){
            bitmap.recycle();
            bitmap = null;
        }
        bitmapLock.unlock();
        if(backBitmap != null && ! backBitmap.isRecycled()){
            backBitmap.recycle();
            backBitmap = null;
        }
    }

    /**
     * Runs from onDraw on the UI thread: paints white while no front bitmap exists, otherwise
     * copies the last finished frame at the origin, holding the lock so swapBuffers cannot
     * exchange the bitmap mid-draw.
     */
    public void drawFrame(Canvas c) {
        bitmapLock.lock();
        if (bitmap == null || bitmap.isRecycled()) {
            c.drawColor(Color.WHITE);
            bitmapLock.unlock();
            return;
        }

        c.drawBitmap(bitmap, 0.f, 0.f, paint);
        bitmapLock.unlock();
    }

    /**
     * Waits for GL to finish writing the back bitmap and unbinds the context, then exchanges the
     * pairs: the bitmap just rendered becomes the one drawFrame shows and the old front becomes
     * the next render target. Only the front assignments take the lock, since drawFrame reads only
     * bitmap.
     */
    public void swapBuffers() {
        egl.eglWaitGL();
        if (eglDisplay != null) {
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);
        }

        EGLSurface swapSurface = backSurface;
        Bitmap swapBitmap = backBitmap;
        backBitmap = bitmap;
        backSurface = surface;

        bitmapLock.lock();
        bitmap = swapBitmap;
        surface = swapSurface;
        bitmapLock.unlock();
    }

    /**
     * Binds the context to the back surface, so rendering always lands in backBitmap; returns
     * false when a required piece is missing or the back bitmap was recycled, which GlChartView
     * treats as a lost context.
     */
    public boolean makeCurrent() {
        if (backSurface == null || eglConfig == null || eglContext == null || eglDisplay == null ||
                backBitmap.isRecycled()) {
            return false;
        }
        try {
            // Unbinds first so the new back surface is bound starting from no current surface.
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglMakeCurrent(eglDisplay, backSurface, backSurface, eglContext);
        }
        catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    public GL10 getGl() {
        return (GL10) (eglContext == null ? null : eglContext.getGL());
    }

    /**
     * Runs initialize, createContext, 100x100 surfaces and makeCurrent once, then reads the
     * renderer name; a null name or one beginning with the listed prefix counts as unsupported.
     * Every path tears everything down again, leaving the object uninitialized.
     */
    public boolean probeSupport() {
        if(! initialize()){
            return false;
        }

        if (! createContext()) {
            terminate();
            return false;
        }
        try {
            if (! createSurfaces(100, 100)) {
                destroyContext();
                terminate();
                return false;
            }
        }
        catch (SurfaceCreationException e) {
            destroyContext();
            terminate();
            return false;
        }
        GL10 gl = getGl();
        if (gl == null || ! makeCurrent()) {
            // fail
            releaseSurfaces();
            destroyContext();
            terminate();
            return false;
        }

        boolean success = true;
        String rendererName = gl.glGetString(GL10.GL_RENDERER);
        if(rendererName == null || rendererName.startsWith("Q3Dimension MSM7500 ")){
            success = false;
        }

        releaseSurfaces();
        destroyContext();
        terminate();

        return success;
    }

    /**
     * Asks EGL for configs with 5/6/5 colour and pixmap support, then re-reads each config's
     * actual sizes and keeps the first that can really create a pixmap surface on a 1x1 bitmap.
     * Returns null when none qualifies or a query fails.
     */
    private EGLConfig chooseConfig() {
        final int[] attributes = new int[]{
                EGL10.EGL_RED_SIZE, 5,
                EGL10.EGL_GREEN_SIZE, 6,
                EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PIXMAP_BIT,
                EGL10.EGL_NONE
        };
        int[] numConfig = new int[1];

        if (egl == null || eglDisplay == null) {
            return null;
        }

        // Called with a null array this only counts matching configs into numConfig; the second
        // call fills an array of that size.
        if (!egl.eglChooseConfig(eglDisplay, attributes, null, 0, numConfig)) {
            Journal.addFormatted("ChartView","GLES config choose failed [%d]", egl.eglGetError());
            return null;
        }

        EGLConfig[] configs = new EGLConfig[numConfig[0]];
        if(configs.length == 0){
            Journal.add("ChartView","Can't find config matching specs");
            return null;
        }

        if (!egl.eglChooseConfig(eglDisplay, attributes, configs, numConfig[0], numConfig)) {
            Journal.addFormatted("ChartView","GLES config choose failed [%d]. Second attempt", egl.eglGetError());
            return null;
        }


        Bitmap testBitmap  = Bitmap.createBitmap(1, 1, pixelFormat);
        for (EGLConfig config : configs) {
            // Requires exact sizes: eglChooseConfig treats sizes as minimums, so a config with
            // larger channels can come back but would not match the bitmap format.
            if (readConfigAttrib(config, EGL10.EGL_RED_SIZE, -1) != 5 ||
                    readConfigAttrib(config, EGL10.EGL_GREEN_SIZE, -1) != 6 ||
                    readConfigAttrib(config, EGL10.EGL_BLUE_SIZE, -1) != 5 ||
                    (readConfigAttrib(config, EGL10.EGL_SURFACE_TYPE, 0) & EGL10.EGL_PIXMAP_BIT)
                            != EGL10.EGL_PIXMAP_BIT)
                continue;

            EGLSurface surface = null;
            try {
                surface = egl.eglCreatePixmapSurface(eglDisplay, config, testBitmap, null);
                if (surface == null || surface.equals(EGL10.EGL_NO_SURFACE) || egl.eglGetError() != EGL10.EGL_SUCCESS)
                    continue;
            }
            catch (RuntimeException e) {
                // After an exception the test bitmap is replaced, so the next candidate is tried
                // on a fresh bitmap.
                if (surface != null)
                    egl.eglDestroySurface(eglDisplay, surface);
                testBitmap.recycle();
                testBitmap = Bitmap.createBitmap(1, 1, pixelFormat);
                continue;
            }

            egl.eglDestroySurface(eglDisplay, surface);
            testBitmap.recycle();
            return config;
        }
        testBitmap.recycle();

        Journal.add("ChartView","Can't create surface");

        return null;
    }

    /**
     * Returns defaultValue when the query fails; the defaults used above, -1 and 0, fail their
     * checks, so an unreadable config is skipped.
     */
    private int readConfigAttrib(EGLConfig config, int attribute, int defaultValue) {
        int[] value = new int[1];
        boolean result = egl.eglGetConfigAttrib(eglDisplay, config, attribute, value);
        return result ? value[0] : defaultValue;
    }

    /**
     * Leaves eglContext null in every case, so getGl returns null until createContext succeeds
     * again.
     */
    private void destroyContext(){
        if (eglContext != null && eglContext != EGL10.EGL_NO_CONTEXT) {
            egl.eglDestroyContext(eglDisplay, eglContext);
        }

        eglContext = null;
    }
}
