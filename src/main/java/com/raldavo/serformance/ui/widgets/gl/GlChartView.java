/*
 * Renders a chart on its own background thread into GlChartSurface's offscreen bitmaps and shows
 * each finished frame in onDraw. UI-thread callbacks signal the thread through renderSignal, a
 * pending-render counter and flags for lost context and size change. The thread rebuilds context
 * and surfaces when those flags are set, draws with the ChartRenderer, swaps buffers and posts an
 * invalidate. It starts on attach, is stopped and joined on detach, and then shuts down the
 * renderer and EGL state.
 */
package com.raldavo.serformance.ui.widgets.gl;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.raldavo.serformance.terminal.ChartRenderer;
import com.raldavo.serformance.tools.BinarySemaphore;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

public class GlChartView extends View implements Runnable, GlViewHost {

    private final Object lock = new Object();
    private boolean running;
    private Thread renderThread = null;
    /**
     * Unhandled render requests; the loop collapses them into one frame at a time.
     */
    private AtomicInteger pendingRenders = new AtomicInteger(0);
    private final BinarySemaphore renderSignal = new BinarySemaphore();

    private int width = 0;
    private int height = 0;

    /**
     * Both flags start true so the first frame creates the context and surfaces.
     */
    private AtomicBoolean contextLost = new AtomicBoolean(true);
    private AtomicBoolean sizeChanged = new AtomicBoolean(true);
    private AtomicBoolean paused = new AtomicBoolean(false);

    private final ChartRenderer renderer;
    private final GlChartSurface surface;

    public GlChartView(Context context, GlChartSurface glSurface, ChartRenderer renderer) {
        super(context);

        this.surface = glSurface;
        this.renderer = renderer;
    }

    public void onResume() {
        paused.set(false);
    }

    public void onPause() {
        paused.set(true);
    }

    /**
     * Ignored while paused; otherwise counts the request and wakes the render thread if it waits.
     */
    public void requestRender() {
        if (paused.get()) return;
        pendingRenders.incrementAndGet();
        renderSignal.release();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        synchronized (lock) {
            // Starts a thread only if none exists or the last one finished, so repeated attaches
            // never run two loops.
            if(renderThread == null || renderThread.getState() == Thread.State.TERMINATED) {
                running = true;
                renderThread = new Thread(this, "ChartRenderer");
                renderThread.start();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        synchronized (lock) {
            running = false;
            // Wakes the thread if it is blocked in acquire, so it sees running false and leaves
            // the loop before the join.
            renderSignal.release();
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            renderThread = null;
        }

        // The thread terminated its EGL state on exit, so the next attach must rebuild context and
        // surfaces.
        contextLost.set(true);
        sizeChanged.set(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w != oldw || h != oldh) {
            width = w;
            height = h;
            sizeChanged.set(true);
            requestRender();
        }
    }

    @Override
    public void run() {
        surface.initialize();

        GL10 gl = null;
        pendingRenders.set(1); // To draw clear screen at first render

        try {
            while (running) {
                // With nothing to draw or no size yet, the thread blocks until requestRender or
                // detach releases the signal.
                if (pendingRenders.get() <= 0 || width == 0 || height == 0) {
                    renderSignal.acquire();
                }
                else {
                    pendingRenders.set(1);// Collapse all unhandled render requests into one

                    boolean recreateSurfaces = false;

                    boolean contextLost = this.contextLost.compareAndSet(true, false);
                    if (contextLost) {
                        // Create context and mark sizeChanged true
                        surface.createContext();
                        sizeChanged.set(true);
                    }

                    if (sizeChanged.compareAndSet(true, false)) {
                        try {
                            // True means fresh surfaces, so the renderer's surface callbacks run
                            // below; gl is cleared so it is fetched again.
                            recreateSurfaces = surface.createSurfaces(width, height);
                        }
                        catch (GlChartSurface.SurfaceCreationException e) {
                            Context c = getContext();
                            if (c != null) {
                                GlViewFactory.saveSupportState(c, GlViewFactory.STATE_UNSUPPORTED);
                            }
                            break;
                        }
                        gl = null;
                    }

                    if (gl == null) {
                        gl = surface.getGl();
                        if (gl == null) {
                            // Marks the context lost and loops, so the next pass recreates context
                            // and surfaces.
                            this.contextLost.set(true);
                            continue;
                        }
                    }

                    if (!surface.makeCurrent()) {
                        this.contextLost.set(true);
                        continue;
                    }

                    if (recreateSurfaces) {
                        renderer.onSurfaceCreated(gl, null);
                        renderer.onSurfaceChanged(gl, width, height);
                    }

                    renderer.onDrawFrame(gl);

                    // Swaps before invalidating so onDraw shows the frame just rendered.
                    surface.swapBuffers();
                    postInvalidate();

                    // Requests that arrive during a frame keep the count above zero and cause
                    // another pass. Example: 4 pending, set to 1, one request arrives mid-frame
                    // making 2, decrement leaves 1, so one more frame is drawn.
                    pendingRenders.decrementAndGet();
                }
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Runs on the render thread after the loop ends, whether by detach, surface failure or
        // interruption.
        renderer.shutdownGl();
        surface.terminate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        surface.drawFrame(canvas);
    }

}
