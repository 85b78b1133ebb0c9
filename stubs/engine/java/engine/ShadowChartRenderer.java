/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: a Robolectric
 * shadow of com.raldavo.serformance.terminal.ChartRenderer's native methods, run in memory. The
 * chart is not drawn: the calls are accepted, and the surface size and screen density are kept for
 * the chart's viewport (touches on the chart and the price scale width).
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.raldavo.serformance.terminal.ChartRenderer;

@Implements(value = ChartRenderer.class, isInAndroidSdk = false)
public class ShadowChartRenderer {

    @Implementation
    protected void shutdownGl() {
    }

    @Implementation
    protected void onSurfaceCreated(int mode) {
    }

    @Implementation
    protected void resize(int width, int height) {
        synchronized (Market.class) {
            if (width > 0 && height > 0) {
                Market.surfaceWidth = width;
                Market.surfaceHeight = height;
            }
        }
    }

    /** True while there is a chart to show. */
    @Implementation
    protected boolean drawFrame() {
        Market.Chart c = Market.chart();
        return c != null && Market.sym(c.symbolId) != null;
    }

    @Implementation
    protected void setBanner(Object buffer, int width, int height) {
    }

    @Implementation
    protected void setAlphabet(String ascii, Object buffer, byte[] widths, int bufferWidth, int bufferHeight,
                               int lineSpace, int baseline, float density) {
        synchronized (Market.class) {
            if (density > 0)
                Market.density = density;
        }
    }
}
