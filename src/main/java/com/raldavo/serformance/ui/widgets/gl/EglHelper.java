package com.raldavo.serformance.ui.widgets.gl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;

import com.raldavo.serformance.tools.Journal;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Owns one EGL display, config, context and window surface. release() clears everything except the
 * chosen config.
 */
public class EglHelper
{
	private EGL10 egl = null;

	private EGLDisplay display = null;

	private EGLContext context = null;

	private EGLConfig config = null;

	private EGLSurface surface = null;

	private boolean initialized = false;

	/**
	 * Reused for every surface query, so the per-frame size check allocates nothing.
	 */
	private final int[] queryBuffer = { 0 };

	/**
	 * Helper to find a suitable 5-6-5 window configuration.
	 *
	 * @return Matching {@link EGLConfig} or {@code null}.
	 */
	private EGLConfig chooseConfig()
	{
		//@formatter:off
		int[] attributes 
		= new int[]
		{
			EGL10.EGL_RED_SIZE, 5,		
			EGL10.EGL_GREEN_SIZE, 6,		
			EGL10.EGL_BLUE_SIZE, 5,		
			EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
			EGL10.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
			EGL10.EGL_NONE
		};
		//@formatter:on

		int[] configCount = new int[1];

		// eglChooseConfig runs twice: first with no array to get the match count, then to fill an
		// array of that size.
		EGLConfig[] configs = null;

		// Check EGL instance and display are valid
		if (egl == null || display == null)
		{
			return null;
		}

		boolean result = false;

		// Obtain number of configurations matching `attributes`.
		try
		{
			result = egl.eglChooseConfig(display, attributes, null, 0, configCount);
		}
		catch (IllegalArgumentException ignored)
		{
			return null;
		}
		finally
		{
			if (!result)
			{
				Journal.addFormatted("ChartView", "GLES config choose failed [%d]", egl.eglGetError());
			}
		}

		// Check is any configurations matching `attributes` has been found
		int count = configCount[0];
		if (count == 0)
		{
			Journal.add("ChartView", "Can't find config matching specs");
			return null;
		}

		// Load configurations matching `attributes` 
		configs = new EGLConfig[count];
		try
		{
			// EGL treats colour sizes as minimums, so the matches can include deeper configs. The
			// loop below keeps only an exact 5-6-5 window config.
			result = egl.eglChooseConfig(display, attributes, configs, count, configCount);
		}
		catch (IllegalArgumentException ignored)
		{
			result = false;
			return null;
		}
		finally
		{
			if (!result)
			{
				Journal.addFormatted("ChartView", "GLES config choose failed [%d]. Second attempt", egl.eglGetError());
			}
		}

		// Find and return 5-6-5 configuration
		for (int ii = 0; ii < count; ++ii)
		{
			EGLConfig config = configs[ii];
			// A failed attribute read gives -1 (never 5 or 6) or 0 (no window bit), so that config
			// is skipped.
			if ((getConfigAttrib(config, EGL10.EGL_RED_SIZE, -1) == 5)
				&& (getConfigAttrib(config, EGL10.EGL_GREEN_SIZE, -1) == 6)
				&& (getConfigAttrib(config, EGL10.EGL_BLUE_SIZE, -1) == 5)
				&& (getConfigAttrib(config, EGL10.EGL_SURFACE_TYPE, 0) & EGL14.EGL_WINDOW_BIT)
					== EGL14.EGL_WINDOW_BIT)
			{
				return config;
			}
		}

		// No proper configurations found
		Journal.add("ChartView", "Can't create surface");
		return null;
	}

	/**
	 * Helper to get EGL attribute for {@code config}.
	 *
	 * @param config {@link EGLConfig} to get attribute from.
	 * @param attribute Attribute to get the value of.
	 * @param defaultValue Default value if attribute can't be obtained.
	 * @return Attribute value or {@code defaultValue} if it can't be obtained.
	 */
	private int getConfigAttrib(EGLConfig config, int attribute, int defaultValue)
	{
		int[] value = new int[1];
		if (egl.eglGetConfigAttrib(display, config, attribute, value))
		{
			return value[0];
		}
		else
		{
			return defaultValue;
		}
	}

	/**
	 * Create GLES context with ES2 version.
	 */
	public boolean createContext()
	{
		if (config == null)
		{
			return false;
		}

		// Any earlier context is released first, so at most one context exists per helper.
		destroyContext();

		try
		{
			//@formatter:off
			int[] attributes
			= new int [] 
			{ 
				EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, 
				EGL14.EGL_NONE 
			};
			//@formatter:on

			context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attributes);
		}
		catch (IllegalArgumentException ignored)
		{
			context = null;
			return false;
		}
		finally
		{
			// After a failed creation, context is left null, so getGl() and makeCurrent() refuse
			// to use it.
			if ((context == null) || (context == EGL10.EGL_NO_CONTEXT))
			{
				Journal.addFormatted("ChartView", "Can't create context [%d].", egl.eglGetError());
				context = null;
			}
		}

		return true;
	}

	/**
	 * Create GLES renderer output surface.
	 */
	public boolean createSurface(SurfaceTexture surfaceTexture)
	{
		// The old surface is destroyed even when no new texture is given.
		destroySurface();
		if (surfaceTexture == null)
		{
			return false;
		}

		if ((display == null) || display.equals(EGL10.EGL_NO_DISPLAY))
		{
			return false;
		}

		// Pending GL commands finish before the window surface is replaced.
		egl.eglWaitGL();

		try
		{
			surface = egl.eglCreateWindowSurface(display, config, surfaceTexture, null);
		}
		catch (IllegalArgumentException ignored)
		{
			surface = null;
			return false;
		}
		finally
		{
			if ((surface == null) || (surface == EGL10.EGL_NO_SURFACE))
			{
				Journal.addFormatted("ChartView", "Can't create surface [%d]", egl.eglGetError());
				surface = null;
			}
		}
		return surface != null;
	}

	/**
	 * Destroys GLES context for this configuration. 
	 */
	public void destroyContext()
	{
		if ((display != null) && (context != null))
		{
			if (context != EGL10.EGL_NO_CONTEXT)
			{
				// A context that is still current is not freed by eglDestroyContext, so it is
				// unbound first.
				if (context.equals(egl.eglGetCurrentContext()))
				{
					egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				}

				egl.eglDestroyContext(display, context);
			}
		}
		context = null;
	}

	/**
	 * Destroys output surface for this configuration.
	 */
	public void destroySurface()
	{
		try
		{
			if (surface != null && surface != EGL10.EGL_NO_SURFACE && egl != null)
			{
				if (surface.equals(egl.eglGetCurrentSurface(EGL14.EGL_DRAW)))
				{
					egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				}
				egl.eglDestroySurface(display, surface);
			}
		}
		catch (IllegalArgumentException ignored)
		{
		}
		finally
		{
			// Cleared even if destroying threw, so a stale handle is never reused.
			surface = null;
		}
	}

	/**
	 * Swaps GLES renderer buffers.
	 *
	 * @return Error code, {@code -1} if swapping threw, or {@link EGL14#EGL_SUCCESS} if buffers has been swapped without errors.
	 */
	public int swapBuffers()
	{
		try
		{
			egl.eglSwapBuffers(display, surface);
			// EGL error codes are positive, so -1 cannot clash with the code returned for a failed
			// swap.
			return egl.eglGetError();
		}
		catch (IllegalArgumentException ignored)
		{
			return -1;
		}
	}

	/**
	 * Get GLES interface if exists.
	 */
	public GL10 getGl()
	{
		if (context == null)
		{
			return null;
		}
		return (GL10) context.getGL();
	}

	/**
	 * Queries actual output surface size.
	 *
	 * @param size An {@code int[]} of size 2 to receive width and height.
	 * @return {@code true} if both width and height have been obtained.
	 */
	public boolean querySurfaceSize(int[] size)
	{
		if ((egl == null) || (display == null))
			return false;

		if ((surface == null) || (size == null) || (size.length != 2))
			return false;

		if (!egl.eglQuerySurface(display, surface, EGL14.EGL_WIDTH, queryBuffer))
			return false;

		// Width may already be written when the height query fails and false is returned.
		size[0] = queryBuffer[0];

		if (!egl.eglQuerySurface(display, surface, EGL14.EGL_HEIGHT, queryBuffer))
			return false;

		size[1] = queryBuffer[0];

		return true;
	}

	/**
	 * Initializes EGL to display surface to.
	 *
	 * @return Code of operation or result.
	 */
	public boolean initialize()
	{
		// Idempotent until release() resets the flag.
		if (initialized)
		{
			return true;
		}

		egl = (EGL10) EGLContext.getEGL();

		// Wait for pending GL rendering if EGL has been configured before
		if (config != null)
		{
			// config survives release(), so this only runs when the helper is reinitialized.
			egl.eglWaitGL();
		}

		display = egl.eglGetDisplay(EGL10.EGL_NO_DISPLAY);

		if (display == EGL10.EGL_NO_DISPLAY)
		{
			Journal.add("ChartView", "Can get GLES display");
			return false;
		}

		boolean result = false;
		try
		{
			int[] version = { 2, 0 };
			// The array receives the major and minor version; the initial values are overwritten.
			result = egl.eglInitialize(display, version);
		}
		catch (IllegalArgumentException ignored)
		{
			return false;
		}
		finally
		{
			if (!result)
			{
				Journal.add("ChartView", "Can initialize GLES display");
				// Clearing display makes chooseConfig() return null, so the method ends below with
				// false.
				display = null;
			}
		}

		config = chooseConfig();
		if (config == null)
		{
			try
			{
				egl.eglTerminate(display);
			}
			catch (IllegalArgumentException ignored)
			{
			}

			display = null;
			return false;
		}

		initialized = true;
		return true;
	}

	/**
	 * Destroys context and surface and terminates display.
	 */
	public void release()
	{
		// Context and surface go before the display they belong to is terminated.
		destroyContext();
		destroySurface();

		if (display != null)
		{
			if (display != EGL10.EGL_NO_DISPLAY)
			{
				egl.eglTerminate(display);
			}

			display = null;
		}

		egl = null;
		initialized = false;
	}

	/**
	 * Binds to display for rendering.
	 *
	 * @return Code of operation or result.
	 */
	public boolean makeCurrent()
	{
		if (egl == null || surface == null || surface == EGL10.EGL_NO_SURFACE || config == null || context == null
			|| context == EGL10.EGL_NO_CONTEXT)
		{
			return false;
		}

		// Skips eglMakeCurrent when this context and draw surface are already bound, as happens on
		// most frames.
		if (!context.equals(egl.eglGetCurrentContext()) || !surface.equals(egl.eglGetCurrentSurface(EGL14.EGL_DRAW)))
		{
			if (!egl.eglMakeCurrent(display, surface, surface, context))
			{
				return false;
			}
		}

		return true;
	}
}
