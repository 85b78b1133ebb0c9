/*
 * Caches screen traits in static fields for the whole process and converts dp and sp units to
 * pixels. init must run first with a Context. It sets the tablet and large-screen flags from the
 * screen diagonal, and it stores the DisplayMetrics, density and high-density flag that the
 * getters and conversions read later. Before init the getters return false or zero, and the
 * conversions return their input unchanged.
 */
package com.raldavo.anader.tools;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.raldavo.serformance.tools.ScreenUtils;
import com.raldavo.serformance.tools.Settings;

import java.util.Locale;

public class DisplayUtils
{
	private static DisplayMetrics displayMetrics = null;
	private static boolean highDensity = false;
	private static float density = 0.0f;
	private static boolean largeScreen = false;
	private static boolean tablet = false;

	public static float getDensity()
	{
		return density;
	}

	/**
	 * Scales by densityDpi over the 160 dpi baseline, so 10 dp on a 320 dpi screen gives 20 px.
	 */
	public static float dpToPx(float dp)
	{
		if (displayMetrics == null)
			return dp;
		else
			return dp * (displayMetrics.densityDpi / 160.0F);
	}

	public static float dpToPxResources(float dp, Resources resources)
	{
		if (resources == null)
			return dp;
		else
			return dpToPxMetrics(dp, resources.getDisplayMetrics());
	}

	public static float dpToPxMetrics(float dp, DisplayMetrics displayMetrics)
	{
		if (displayMetrics == null)
			return dp;
		else
			return dp * (displayMetrics.densityDpi / 160.0F);
	}

	public static String getScreenSize(Context context)
	{
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;
		// Width comes first, giving strings such as 1080x1920; Locale.ENGLISH keeps the digits
		// ASCII whatever the device locale is.
		return String.format(Locale.ENGLISH, "%1$dx%2$d", width, height);
	}

	public static void init(Context context)
	{
		tablet = detectTablet(context);
		largeScreen = isScreenAtLeast5Inches(context);
		isCompatible(context);

		Resources resources = context.getResources();
		if (resources != null)
		{
			displayMetrics = resources.getDisplayMetrics();
			if (displayMetrics != null)
			{
				density = displayMetrics.density;
				highDensity = displayMetrics.densityDpi >= 240;
			}
		}
	}

	private static boolean isCompatible(Context context)
	{
		return true;
	}

	public static boolean isLargeScreen()
	{
		return largeScreen;
	}

	private static boolean isScreenAtLeast5Inches(Context context)
	{
		return ScreenUtils.getScreenDiagonal(context) >= 5.0;
	}

	public static boolean isHighDensity()
	{
		return highDensity;
	}

	public static boolean isSupported()
	{
		return true;
	}

	public static boolean isTablet() {
		return tablet;
	}

	/**
	 * A diagonal over 6.99 inches is only the default passed to the "UI.TabletScreen" setting
	 * lookup, and the value that lookup returns decides the result.
	 */
	private static boolean detectTablet(Context context) {
		boolean tablet = ScreenUtils.getScreenDiagonal(context) > 6.99f;
		return isCompatible(context) ? Settings.getBoolean("UI.TabletScreen", tablet) : tablet;
	}

	public static void setTablet(boolean isTablet) {
		tablet = isTablet;
	}

	public static float spToPx(float sp)
	{
		if (displayMetrics == null)
			return sp;
		else
			return sp * displayMetrics.scaledDensity;
	}
}
