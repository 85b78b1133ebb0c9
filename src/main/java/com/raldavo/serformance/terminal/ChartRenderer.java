/*
 * Renders charts on a GLSurfaceView by passing the renderer callbacks to native code and feeding
 * it two textures built in Java: a glyph atlas of a fixed character set and a background banner.
 * The constructor calls loadResources, but the atlas cannot be built until onSurfaceCreated has
 * read GL_MAX_TEXTURE_SIZE, so the real build happens when loadResources runs again there. Once
 * built, the atlas is cached in an Alphabet and re-sent on later loads instead of being redrawn.
 * The last surface size is kept so applySurfaceSize can repeat the resize.
 */
package com.raldavo.serformance.terminal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.Journal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import unnamed.MathUtil;

public class ChartRenderer implements GLSurfaceView.Renderer {
	public native void shutdownGl();
	
	/**
	 * Used to pass the alphabet as argument to setAlphabet on load.
	 */
	private class Alphabet {
		public final String text;
		public final ByteBuffer pixels;
		public final int width;
		public final int height;
		public final byte[] charWidths;
		public final int lineHeight;
		public final int baseline;
		public final float density;
		
		public Alphabet(String text, ByteBuffer pixels, int width, int height, byte[] charWidths, int lineHeight,
						int baseline, float density ) {
			this.text = text;
			this.pixels = pixels;
			this.width = width;
			this.height = height;
			this.charWidths = charWidths;
			this.lineHeight = lineHeight;
			this.baseline = baseline;
			this.density = density;
		}
		
		/**
		 * Re-sends the cached atlas to native code; every load after the first ends here, so a
		 * re-created surface gets the glyphs back without redrawing them.
		 */
		public void applyAlphabet() {
			setAlphabet( text, pixels, charWidths, width, height, lineHeight, baseline, density );
		}
	}
	
	private int mode;
	private float density = 1.0f;
	
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;
	
	/**
	 * Stays 0 until onSurfaceCreated queries GL; findTextureSize rejects anything below 64, so no
	 * atlas can be built before a surface exists.
	 */
	private int maxTextureSize = 0;
	private Alphabet alphabet = null;
	
	private volatile Context context = null;
	
	protected ChartRenderer(Context context ) {
		setContext( context );
		loadResources();
	}

	/**
	 * Measures each character, asks findTextureSize for a power-of-two texture that holds them,
	 * draws the glyphs left to right in rows of height h, and passes the RGBA pixels, the widths,
	 * the line height and the last row's baseline to setAlphabet. The density argument matters
	 * only on the first successful build.
	 */
	private void buildAlphabet(float density) {
		if (alphabet != null) {
			alphabet.applyAlphabet();
			
			return;
		}
		
		// 75 is the length of the character set below, one width slot per character.
		byte[] charWidths = new byte[75];
		int[] textureSize = new int[2];
		
		this.density = density;
		
		Paint paint = createPaint();
		
		final String alphabet =
			" $#%()+,-./0123456789:ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00b0";
		int lineSpace = 0;
		float baseline = 0;
		
		float padding = 2.0f;
		float margin = 1.0f;
		
		// Line height is descent minus the negative ascent, truncated to whole pixels.
		float h = (int) ( - paint.ascent() + paint.descent() );
		lineSpace = (int) h;
		paint.setTypeface( Typeface.DEFAULT );
		paint.setColor( Color.WHITE );
		
		for ( int i = 0; i < alphabet.length(); i++ ) {
			// Each cell is the glyph advance plus a one-pixel margin, truncated to a byte.
			charWidths[ i ] = (byte) ( margin + paint.measureText( alphabet, i, i + 1 ) );
		}
		
		if ( !findTextureSize( h, charWidths, textureSize ) )
			return;
		
		Journal.add( "GL", "Texture size: " + textureSize[ 0 ] + "x" + textureSize[ 1 ] );
		
		Bitmap bitmap = null;
		
		try {
			bitmap = Bitmap.createBitmap(textureSize[0], textureSize[1], Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			Journal.add("GL", "Create alphabet failed");
			
			return;
		}
		
		Canvas canvas = new Canvas( bitmap );
		// y holds the negated baseline: it starts at the negative ascent, so the first row is
		// drawn at -ascent pixels from the top, and each wrap subtracts h to move the next row
		// down.
		baseline = paint.ascent();
		canvas.drawARGB( 0, 0, 0, 0 );
		
		float x = padding;
		float y = baseline;
		
		for ( int i = 0; i < alphabet.length(); i++ ) {
			if ( x + charWidths[ i ] > textureSize[ 0 ] ) {
				x = padding;
				y -= h;
			}
			
			canvas.drawText( alphabet, i, i + 1, x, - y, paint );
			
			x += charWidths[ i ];
		}
		
		try {
			ByteBuffer pixels = ByteBuffer.allocateDirect( bitmap.getWidth() * bitmap.getHeight() * 4 );
			
			bitmap.copyPixelsToBuffer( pixels );
			bitmap.recycle();
			
			// (int) -y is the baseline of the last row drawn.
			this.alphabet = new Alphabet( alphabet, pixels, bitmap.getWidth(), bitmap.getHeight(),
			                              charWidths, lineSpace, (int) -y, density );
			
			if ( this.alphabet != null )
				this.alphabet.applyAlphabet();
			else
				setAlphabet( alphabet, pixels, charWidths, bitmap.getWidth(), bitmap.getHeight(),
				             lineSpace, (int) -y, density );
		} catch (OutOfMemoryError e) {
			bitmap.recycle();
		}
	}
	
	/**
	 * Makes an empty ARGB bitmap whose sides come from MathUtil.log2 of the source sides and are
	 * never smaller than the source; returns null when memory runs out so the caller can stop.
	 */
	private Bitmap createPow2Bitmap(int width, int height ) {
		int w = 1 << MathUtil.log2( height ) + 1;
		
		if ( w < height )
			w = height;
		
		int h = 1 << MathUtil.log2( width ) + 1;
		
		if ( h < width )
			h = width;
		
		try {
			return Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Picks a power-of-two texture, between 64 and maxTextureSize, that holds every glyph cell in
	 * rows of height h, writing width to size[0] and height to size[1]; on failure both become 0
	 * and false is returned.
	 */
	private boolean findTextureSize(float h, byte[] charWidths, int[] size ) {
		if ( maxTextureSize < 64 )
			return false;
		
		// Count of power-of-two sides from 64 up to the GL limit; level i has a side of about 64 ×
		// 2^i.
		int levels = (int) (( Math.log( maxTextureSize ) - Math.log( 64f )) / Math.log( 2f )) + 1;
		float heights[] = new float[ levels ];
		float widths[] = new float[ levels ];
		
		for ( int i = 0; i < levels; i++ ) {
			heights[ i ] = widths[ i ] = (float) Math.pow( 2f, Math.log( 64f ) / Math.log( 2f ) + i );
		}
		
		float total = 0;
		
		// Lower bound on area, total cell width times line height; smaller plates are skipped
		// without simulating.
		for ( byte width : charWidths )
			total += width * h;
		
		// i indexes width and j height, advancing in turn: (0,0), (0,1), (1,1), (1,2) and so on,
		// so each candidate is square or twice as tall as wide, growing in area.
		for ( int i = 0, j = 0; j < levels && i < levels; ) {
			float plate = heights[ j ] * widths[ j ];
			
			if ( plate >= total ) {
				// Simulates row packing: w is the room left in the current row after 2 pixels of
				// padding, y the room left below it; a glyph that overflows starts a new row.
				float w = widths[ i ] - 2.0f;
				float y = heights[ j ] - h;
				
				for ( byte width : charWidths ) {
					w -= width;
					
					if ( w < 0 ) {
						w = widths[ i ] - width - 2.0f;
						y = y - h;
						
						if ( y < 0 )
							break;
					}
				}
					
				if ( y > 0 && w > 0 ) {
					size[ 0 ] = (int) widths[ i ];
					size[ 1 ] = (int) heights[ j ];
					
					return true;
				}
			}
			
			if ( i < j )
				i++;
			else
				j++;
		}
		
		size[ 0 ] = 0;
		size[ 1 ] = 0;
		
		return false;
	}
	
	private void loadBanner() {
		Bitmap bitmap = BitmapFactory.decodeResource( context.getResources(),
		                                              R.drawable.ic_background_charts );
		
		if ( bitmap == null )
			return;
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap pow2Bitmap = createPow2Bitmap( bitmap.getWidth(), bitmap.getHeight() );
		
		if ( pow2Bitmap == null ) {
			bitmap.recycle();
			
			return;
		}
		
		height = pow2Bitmap.getHeight();
		width = pow2Bitmap.getWidth();
		
		Canvas canvas = new Canvas(pow2Bitmap);
		
		// Centres the source with integer offsets; a 100-pixel side inside 128 starts at 14.
		canvas.drawBitmap( bitmap, ( width - bitmap.getWidth() ) / 2,
		                   ( height - bitmap.getHeight() ) / 2, new Paint());
		
		bitmap.recycle();
		
		int size = width * height * 4;
		
		try {
			ByteBuffer pixels = ByteBuffer.allocateDirect( size );
			
			pixels.order( ByteOrder.nativeOrder() );
			pow2Bitmap.copyPixelsToBuffer(pixels);
			pow2Bitmap.recycle();
			
			setBanner( pixels, width, height );
		} catch (OutOfMemoryError e) {
			pow2Bitmap.recycle();
		}
	}
	
	/**
	 * Text size is 12 pixels per density unit, so density 2 gives 24-pixel glyphs; buildAlphabet
	 * sets density before calling this.
	 */
	public Paint createPaint() {
		float h = density * 12;
		Paint	paint = new Paint();
		
		paint.setTextSize( h );
		paint.setTypeface( Typeface.DEFAULT );
		paint.setColor( Color.WHITE );
		paint.setAntiAlias( true );
		
		return paint;
	}
	
	private native void onSurfaceCreated(int mode );
	private native void resize(int w, int h );
	private native boolean drawFrame();
	private native void setBanner(Object buffer, int width, int height );
	private native void setAlphabet(String ascii, Object buffer, byte[] widths, int bufferWidth,
									  int bufferHeight, int lineSpace, int baseline, float density );
	
	public void setContext(Context context ) {
		this.context = context;
	}
	
	public void setMode(int mode ) {
		this.mode = mode;
	}
	
	public void applySurfaceSize() {
		if ( surfaceWidth != 0 && surfaceHeight != 0 )
			resize( surfaceWidth, surfaceHeight );
	}
	
	/**
	 * A null context throws the NullPointerException caught here, which also skips the banner.
	 */
	public void loadResources() {
		try {
			Resources r = context.getResources();
			
			if ( r != null ) {
				DisplayMetrics metrics = r.getDisplayMetrics();
				
				if ( metrics != null )
					buildAlphabet( metrics.density );
			}
		} catch (NullPointerException e) {
			return;
		}
		
		loadBanner();
	}
	
	@Override
	public void onDrawFrame( GL10 g ) {
		drawFrame();
	}
	
	@Override
	public final void onSurfaceChanged( GL10 g, int w, int h ) {
		surfaceWidth = w;
		surfaceHeight = h;
		
		resize(w, h);
	}
	
	@Override
	public final void onSurfaceCreated( GL10 g, EGLConfig eglConfig ) {
		IntBuffer m = IntBuffer.allocate( 1 );
		
		// Must come before loadResources, because findTextureSize sizes the atlas against this
		// limit.
		GLES20.glGetIntegerv( GL10.GL_MAX_TEXTURE_SIZE, m );
		maxTextureSize = m.get( 0 );
		
		onSurfaceCreated( mode );
		loadResources();
	}
}
