/*
 * A GLSurfaceView that can be passed wherever a GlViewHost is expected; it adds nothing beyond its
 * constructor.
 */
package com.raldavo.serformance.ui.widgets.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class ChartGlSurfaceView extends GLSurfaceView implements GlViewHost
{
	public ChartGlSurfaceView(Context context)
	{
		super(context);
	}
}
