/*
 * Loads four Roboto font files from the app's assets on demand and keeps them in a static array
 * indexed 0 to 3. getTypeface returns the stored typeface for an index or loads it through
 * loadTypeface, which stores the result in a new entry for that index. Any index outside the
 * range, or a missing context or asset manager, gives null.
 */
package com.raldavo.anader.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

public class TypefaceCache {

	/**
	 * The index is the style value callers pass: 0 regular, 1 bold, 2 condensed regular, 3
	 * condensed bold. Entries are immutable, so loading replaces the whole entry.
	 */
	private static final FontEntry[] fonts = new FontEntry[4];

	static {
		fonts[0] = new FontEntry("fonts/Roboto-Regular.ttf", null);
		fonts[1] = new FontEntry("fonts/Roboto-Bold.ttf", null);
		fonts[2] = new FontEntry("fonts/RobotoCondensed-Regular.ttf", null);
		fonts[3] = new FontEntry("fonts/RobotoCondensed-Bold.ttf", null);
	}

	public static Typeface getTypeface(int style, Context context) {
		if (context == null)
			return null;

		Typeface typeface = null;
		if (style >= 0 && style < fonts.length) {
			typeface = fonts[style].typeface;
		}

		if (typeface == null) {
			typeface = loadTypeface(style, context.getAssets());
		}

		return typeface;
	}

	public static Typeface loadTypeface(int style, AssetManager assets) {
		if (style < 0 || style >= fonts.length)
			return null;

		String path = fonts[style].path;
		if (path == null || assets == null)
			return null;

		if (fonts[style].typeface == null) {
			try {
				// A failed load, such as an asset that cannot be read, returns null and leaves the
				// entry empty, so the next request tries again.
				Typeface result = Typeface.createFromAsset(assets, path);
				fonts[style] = new FontEntry(fonts[style].path, Typeface.createFromAsset(assets, path));
				return result;
			} catch (RuntimeException e) {
				return null;
			}
		} else {
			return fonts[style].typeface;
		}
	}

	private static class FontEntry {

		final String path;

		final Typeface typeface;

		FontEntry(String path, Typeface typeface) {
			this.path = path;
			this.typeface = typeface;
		}
	}

}
