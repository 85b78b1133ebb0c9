/*
 * Render controls shared by every chart view GlViewFactory returns.
 */
package com.raldavo.serformance.ui.widgets.gl;

public interface GlViewHost {
    void onResume();
    void onPause();
    void requestRender();
}
