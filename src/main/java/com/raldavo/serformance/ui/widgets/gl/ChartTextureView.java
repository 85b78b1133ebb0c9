/*
 * Renders a ChartRenderer into a TextureView from a dedicated thread that owns the EGL context and
 * window surface through EglHelper. UI-thread surface callbacks record the SurfaceTexture and size
 * under the frameSignal lock, set dirty flags, then post a request by incrementing a counter and
 * releasing the semaphore. The render loop holds the same lock while it rebuilds the surface when
 * dirty, calls onSurfaceCreated, onSurfaceChanged and onDrawFrame, swaps, and waits on the
 * semaphore once no requests remain. A lost context or failed makeCurrent restarts the outer loop
 * to recreate the context; detaching or any other swap error ends rendering and releases GL.
 */
package com.raldavo.serformance.ui.widgets.gl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.view.TextureView;

import com.raldavo.serformance.terminal.ChartRenderer;
import com.raldavo.serformance.tools.BinarySemaphore;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

public class ChartTextureView extends TextureView
	implements GlViewHost, TextureView.SurfaceTextureListener, Runnable
{

	private final EglHelper eglHelper = new EglHelper();

	private SurfaceTexture surfaceTexture = null;

	private final ChartRenderer renderer;

	private int width = 0;

	private int height = 0;

	/**
	 * Preloaded with the stored size before each query, so a failed query changes nothing.
	 */
	private final int[] size = { 0, 0 };

	private Thread renderThread;

	/**
	 * A positive value means another frame is due; the loop collapses it to 1 per pass.
	 */
	private AtomicInteger renderRequests = new AtomicInteger(0);

	private final BinarySemaphore frameSignal = new BinarySemaphore();

	private boolean attached;

	private volatile boolean surfaceDirty = false;

	private volatile boolean sizeDirty = false;

	/**
	 * While set, only priority requests from surface callbacks wake the render thread.
	 */
	private AtomicBoolean paused = new AtomicBoolean(false);

	public ChartTextureView(Context context, ChartRenderer renderer)
	{
		super(context);
		this.renderer = renderer;

		setSurfaceTextureListener(this);
	}

	private void startThread()
	{
		// A new thread starts only if none exists or the previous one has finished.
		if ((renderThread == null) || !renderThread.isAlive())
		{
			if (renderThread != null)
			{
				renderThread.interrupt();
			}
			renderThread = new Thread(this, "ChartRenderer");
			renderThread.start();
		}
	}

	private void requestFrame(boolean priority)
	{
		// Priority requests ignore pause, so a new or resized surface still gets drawn.
		if (priority || !paused.get())
		{
			renderRequests.incrementAndGet();
			frameSignal.release();
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		attached = true;

		startThread();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Clearing attached and waking the thread makes its while (attached) check fail, so it
		// shuts down GL.
		synchronized (frameSignal)
		{
			attached = false;
			frameSignal.release();
		}
	}

	@Override
	public void onPause()
	{
		paused.set(true);
	}

	@Override
	public void onResume()
	{
		paused.set(false);
		// Setting attached lets a thread that ended after detach be restarted.
		attached = true;
		startThread();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
	{
		synchronized (frameSignal)
		{
			surfaceTexture = surface;
			this.width = width;
			this.height = height;
			surfaceDirty = true;
		}

		requestFrame(true);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		synchronized (frameSignal)
		{
			surfaceTexture = null;
			width = 0;
			height = 0;
			surfaceDirty = true;

			// Done under the lock the render loop holds while drawing, so the surface is not
			// destroyed mid-frame.
			eglHelper.destroySurface();
		}

		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
	{
		synchronized (frameSignal)
		{
			if (!surfaceTexture.equals(surface))
			{
				surfaceTexture = surface;
				surfaceDirty = true;
				eglHelper.destroySurface();
			}

			// sizeDirty is set only on a real change; equal sizes cause just a redraw.
			if ((this.width != width) || (this.height != height))
			{
				this.width = width;
				this.height = height;
				sizeDirty = true;
			}
		}

		requestFrame(true);
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{
		// Nothing to do here
	}

	@Override
	public void requestRender()
	{
		requestFrame(false);
	}

	@Override
	public void run()
	{
		eglHelper.initialize();

		// Guarantees the first pass tries to draw without waiting for a request.
		renderRequests.set(1);

		GL10 gl = null;
		SurfaceTexture surfaceToUse = null;

		// Outer loop (re)creates GLES context, inner loop renders frames
		mainLoop: while (true)
		{
			// Reset on each outer pass, so continue mainLoop recreates the context.
			boolean needInitialization = true;

			try
			{
				while (attached)
				{
					synchronized (frameSignal)
					{
						if (renderRequests.get() > 0)
						{
							// Any backlog of requests becomes a single frame.
							renderRequests.set(1);
							boolean needSurfaceSize = false;

							// Initialize context if needed
							if (needInitialization)
							{
								eglHelper.createContext();
								needInitialization = false;
								needSurfaceSize = true;
							}

							// Initialize surface if neded
							boolean haveSurface = true;
							if ((surfaceToUse == null) || surfaceDirty)
							{
								surfaceToUse = surfaceTexture;
								surfaceDirty = false;
								haveSurface = eglHelper.createSurface(surfaceToUse);
								// Cleared so the GL interface is fetched again for the new
								// surface.
								gl = null;

								// New surface means surface size may have been changed and we must query it too
								sizeDirty = true;
								needSurfaceSize = true;
							}

							if ((surfaceToUse != null) && haveSurface)
							{
								if (gl == null)
								{
									gl = eglHelper.getGl();
									if (gl == null)
									{
										surfaceToUse = null;
										continue;
									}
								}

								// Make thread current, or recreate context if failed
								if (!eglHelper.makeCurrent())
								{
									// createContext destroys the old context first, so the retry
									// starts fresh.
									continue mainLoop;
								}

								// True after a new context or surface, so the renderer rebuilds
								// its GL state.
								if (needSurfaceSize)
								{
									// Signalize renderer that surface has been created
									renderer.onSurfaceCreated(gl, null);
								}

								// Get surface size
								size[0] = width;
								size[1] = height;

								if (eglHelper.querySurfaceSize(size))
								{
									// Example: stored 800x600, query returns 1080x720; both fields
									// update and onSurfaceChanged gets 1080x720.
									if ((size[0] != width) || (size[1] != height))
									{
										// If size differs from stored have to sign that as size changed
										width = size[0];
										height = size[1];
										sizeDirty = true;
									}
								}

								if (sizeDirty)
								{
									renderer.onSurfaceChanged(gl, width, height);
								}

								// Draw and swap
								renderer.onDrawFrame(gl);

								int swapResult = eglHelper.swapBuffers();
								switch (swapResult)
								{
								case -1:
									// Swapping threw, try again on next pass
									continue;

								case EGL14.EGL_CONTEXT_LOST:
									// Lost EGL context so it must be recreated
									continue mainLoop;

								case EGL14.EGL_SUCCESS:
									// OK. Clear size dirty flag and proceed
									if (!sizeDirty)
									{
										// After a size change one request is kept, so a second
										// frame is drawn at the settled size; it then drops to 0
										// and the thread waits.
										renderRequests.decrementAndGet();
									}
									sizeDirty = false;
									continue;

								default:
									// Any other error stops rendering
									attached = false;
									// Ends the inner loop; the break below then leads to shutdown.
									continue;
								}
							}
						}

						// Pause a bit
						frameSignal.acquire();
					}
				}
			}
			catch (InterruptedException ignored)
			{
			}

			// Reached when the inner loop ends or is interrupted; only continue mainLoop skips it.
			break;
		}

		// Under the lock so surface callbacks cannot touch eglHelper during shutdown.
		synchronized (frameSignal)
		{
			renderer.shutdownGl();
			eglHelper.release();
		}
	}
}
