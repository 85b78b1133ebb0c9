/*
 * Chooses which chart view to build and decides, once per device, whether GlChartView's offscreen
 * bitmap mode can be used. API 14 and newer always get a ChartTextureView; older devices get
 * GlChartView when detection allows it, else a ChartGlSurfaceView. Detection checks a model list
 * and memory, then a one-byte state file in private storage, and only otherwise runs a live probe.
 * The result is cached in the static backBufferState, which saveSupportState sets to each byte it
 * writes.
 */
package com.raldavo.serformance.ui.widgets.gl;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.terminal.ChartRenderer;
import com.raldavo.serformance.tools.ExceptionHandler;
import com.raldavo.serformance.tools.Journal;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class GlViewFactory {

    /**
     * Holds one of the three STATE_ values; STATE_NOTSET until detection or a save sets it.
     */
    private static byte backBufferState = 0;

    private final static byte STATE_NOTSET = 0;
    private final static byte STATE_SUPPORTED = 1;
    public final static byte STATE_UNSUPPORTED = 2;

    /**
     * Prefixes matched with startsWith against Build.MODEL; any match marks the mode unsupported
     * without probing.
     */
    private final static String[] blacklistedModels = new String[]{
            "U8800", "Huawei U8800",
            "MTC Neo",
            "U8820",
            "GT-I5800",
            "GT-I5700",
            "GT-N7000",
            "GT-I5801",
            "GT-S5660",
            "LG-P990",
            "LG-P999",
            "N-04C",
            "IM-T100K",
            "IM-A780L",
            "IM-A710K",
            "RBM_HD",
            "sec_smdk6410",
            "IS05"
    };

    private static boolean isBlacklistedModel(){
        final String modelName = android.os.Build.MODEL;
        for(String blacklistedModelName : blacklistedModels){
            if(modelName.startsWith(blacklistedModelName)) return true;
        }
        return false;
    }

    /**
     * Detects lazily on first use; after that only the cached state is read.
     */
    private static boolean isBackBufferSupported(Context context) {
        if (backBufferState == STATE_NOTSET) {
            detectSupport(context);
        }
        return backBufferState == STATE_SUPPORTED;
    }

    public static synchronized void detectSupport(Context context) {
        // Leaves the state untouched on API 14+ or tablets, where createView never uses this mode.
        if (android.os.Build.VERSION.SDK_INT >= 14 || DisplayUtils.isTablet()) return; // Not needed
        if (isBlacklistedModel()) {
            backBufferState = STATE_UNSUPPORTED;
            return;
        }

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Memory class is in megabytes and is converted to bytes; 0 when the service is missing,
        // which then fails the memory test.
        int memClass = manager != null ? manager.getMemoryClass() * 1024 * 1024 : 0;
        // Two bytes per pixel, matching the RGB_565 bitmaps of GlChartSurface.
        int pixMemSize = metrics.widthPixels * metrics.heightPixels * 2;

        Journal.addFormatted("GL", "Device memory class %1$d", memClass);
        // The screen image must fit in 1/24 of the app heap. Example: a 16 MB class gives 16777216
        // / 24 = 699050 bytes, below 480*800*2 = 768000, so unsupported; a 24 MB class gives
        // 1048576 and passes.
        if (memClass / 24 < pixMemSize) {
            backBufferState = STATE_UNSUPPORTED;
            return;
        }

        FileInputStream fis = null;

        try {
            fis = context.openFileInput("gl.info");
            byte[] data = new byte[1];

            if (fis.read(data) > 0) {
                fis.close();
                // A stored STATE_NOTSET is the marker written before a probe that was never
                // replaced by a result, so the probe is not tried again: the device is saved as
                // unsupported and reported.
                if (data[0] == STATE_NOTSET) {
                    backBufferState = STATE_UNSUPPORTED;

                    saveSupportState(context, STATE_UNSUPPORTED);
                    ExceptionHandler.logCrash(Thread.currentThread(), new BlacklistedDeviceException());

                    return;
                }

                // Any other stored byte is taken as the cached result.
                backBufferState = data[0];
                return;
            }
        }
        catch (FileNotFoundException e) {
            // No stored state, probe below
        }
        catch (IOException e) {
            // Stored state unreadable, probe below
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Writes STATE_NOTSET as a marker before the live probe, so if the probe ends the process
        // the next start finds the marker; if even this write fails the probe is skipped.
        if (!saveSupportState(context, STATE_NOTSET)) {
            backBufferState = STATE_UNSUPPORTED;
            return;
        }

        GlChartSurface surface = new GlChartSurface();
        if (surface.probeSupport()) {
            backBufferState = STATE_SUPPORTED;
        }
        else {
            backBufferState = STATE_UNSUPPORTED;
        }

        saveSupportState(context, backBufferState);
    }

    /**
     * Overwrites the file with one byte and updates the cached state only when write and close
     * succeed; returns whether they did.
     */
    public static boolean saveSupportState(Context context, byte state) {
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput("gl.info", Context.MODE_PRIVATE);
            fos.write(state);
            fos.close();
            backBufferState = state;
            return true;
        }
        catch (IOException e) {
            // pass
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException ignored) {
                    // pass
                }
            }
        }

        return false;
    }

    /**
     * Direct rendering through ChartGlSurfaceView in renderer mode 0; below API 14 the default EGL
     * config is used, otherwise 5/6/5 colour with no alpha, depth or stencil.
     */
    private static GlViewHost createLegacyView(Context context, ChartRenderer renderer) {
        ExceptionHandler.setRenderMode("Direct");
        renderer.setMode(0);

        if (android.os.Build.VERSION.SDK_INT < 14) {
            ChartGlSurfaceView view = new ChartGlSurfaceView(context);
            view.setRenderer(renderer);
            view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            view.setPreserveEGLContextOnPause(true);
            return view;
        }
        else {
            ChartGlSurfaceView view = new ChartGlSurfaceView(context);
            view.setEGLConfigChooser(5,6,5,0,0,0);
            view.setRenderer(renderer);
            view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                view.setPreserveEGLContextOnPause(true);
            }
            return view;
        }
    }

    /**
     * Renderer mode is 1 for texture, 2 for back buffer and 0 for direct, and ExceptionHandler
     * gets the matching name. The back-buffer path needs a phone without a large screen,
     * dontTryUseGl false, and a state that is or becomes STATE_SUPPORTED.
     */
    public static GlViewHost createView(Context context, ChartRenderer renderer, boolean dontTryUseGl) {
        boolean isTablet = DisplayUtils.isTablet();
        GlViewHost viewHost;

        if (android.os.Build.VERSION.SDK_INT >= 14) {
            ChartTextureView view = new ChartTextureView(context, renderer);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            viewHost = view;
            renderer.setMode(1);
            ExceptionHandler.setRenderMode("Texture");
        }
        else {
            // Short-circuits: a state already set is used directly, otherwise
            // isBackBufferSupported runs detection first, and the last test rejects
            // STATE_UNSUPPORTED.
            if (!DisplayUtils.isLargeScreen() && !isTablet && !dontTryUseGl && (backBufferState != STATE_NOTSET || isBackBufferSupported(context)) && backBufferState != STATE_UNSUPPORTED) { // no back buffer GL on tablets
                GlChartView view = new GlChartView(context, new GlChartSurface(), renderer);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                viewHost = view;
                ExceptionHandler.setRenderMode("BackBuffer");
                renderer.setMode(2);
            }
            else {
                viewHost = createLegacyView(context, renderer);
            }
        }

        return viewHost;
    }

    /**
     * Passed to ExceptionHandler.logCrash when a leftover probe marker is found, so such devices
     * appear in crash reports.
     */
    private static class BlacklistedDeviceException extends Exception {
        @Override
        public String getMessage() {
            return "Using OpenGL ES PixmapSurface exception. Device need to be blacklisted.";
        }
    }
}
