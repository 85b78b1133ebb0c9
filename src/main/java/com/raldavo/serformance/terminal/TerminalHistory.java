/*
 * Adds chart and price-history control to the terminal: many native methods drive the current
 * chart, its indicators and colours, while Java code opens per-server history and chart files in
 * openBase and shuts them down in onDisconnect. A listener on event 3001 records the symbol
 * selected in the native layer and republishes it as event 32764 with the selection type, index
 * and symbol name. One ChartRenderer is shared by every instance through a static field guarded by
 * chartLock.
 */
package com.raldavo.serformance.terminal;

import android.app.ActivityManager;
import android.content.Context;

import com.raldavo.serformance.LMAApplication;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.FilePaths;
import com.raldavo.serformance.types.ChartColorInfo;
import com.raldavo.serformance.types.ChartWindowInfo;
import com.raldavo.serformance.types.IndicatorDescription;
import com.raldavo.serformance.types.IndicatorInfo;

import java.util.List;

public abstract class TerminalHistory extends TerminalTrade {
	private final static Object chartLock = new Object();
	
	/**
	 * Created lazily by getSharedChart and shared by all instances; every access holds chartLock.
	 */
	private static ChartRenderer sharedChart;
	
	private int selectedType = 0;
	private String selectedSymbol = null;
	private int selectedIndex = 0;
	private boolean selectedTradable = false;
	
	/**
	 * Cache size given to the native initialize in openBase, fixed at construction.
	 */
	private final int historyCacheBudget;
	
	/**
	 * Handles event 3001: arg is the selection index and obj, when an MQString, the symbol. The
	 * string is read and checked for tradability before this listener releases it, so those calls
	 * must stay first. Any other obj clears the selection.
	 */
	private final TerminalEventListener chartListener = new TerminalEventListener() {
		@Override
		public void onEvent(int event, int arg, Object obj) {
			selectedType = event;
			
			if (obj != null && obj instanceof MQString) {
				selectedSymbol = obj.toString();
				selectedIndex = arg;
				selectedTradable = selectedIsTradable( (MQString) obj );
				
				((MQString) obj).release();
			} else {
				selectedSymbol = null;
				selectedIndex = 0;
				selectedTradable = false;
			}
			
			Publisher.publish(32764, selectedType, selectedIndex,
					selectedSymbol);
		}
	};
	
	protected TerminalHistory(Context appContext) {
		super(appContext);
		
		// Cache budget grows with free RAM (in megabytes), never below 1500 * 3.
		
		ActivityManager memo = (ActivityManager) TerminalNative._sAppContext.
		                                         getSystemService( Context.ACTIVITY_SERVICE );
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		int cs = 3;
		
		memo.getMemoryInfo( mi );
		// availMem is first divided into whole megabytes. With 2048 MB free: ln 2048 ≈ 7.6246,
		// minus 4 times 1000 truncates to 3624, times 3 gives 10872; with 100 MB the log term is
		// about 605, so the floor of 1500 applies and the budget is 4500.
		historyCacheBudget = Math.max( (int) (( Math.log( mi.availMem / (1024 * 1024) ) - 4 ) * 1e3f ),
		                               1500 ) * cs;
	}

	private native boolean initialize(int cacheSize, String files );
	private native void shutdown(boolean disconnect );
	private native boolean loadChart(String path );
	private native boolean initializeIndicators(String path );
	private native boolean initializeObjects();
	
	public final native boolean historyChartPeriod(int period);
	public final native boolean historyChartSymbol(MQString s);
	public final native boolean historyChartSymbol(int cs);
	public final native boolean historyChartTrade();
	public final native boolean historyChartTrade(boolean b);
	
	public final native int historyChartScale();
	public final native void historyChartScale(float cursorPointY, float value);
	public final native void historyChartScaleSet(float scale);
	public final native boolean historyChartSeparator();
	public final native boolean historyChartSeparator(boolean b );
	public final native boolean historyChartVolumes();
	public final native boolean historyChartVolumes(boolean b );
	public final native boolean historyChartOHLC();
	public final native boolean historyChartOHLC(boolean b );
	public final native boolean historyChartAskLine();
	public final native boolean historyChartAskLine(boolean b );
	public final native boolean historyChartObjShared();
	public final native boolean historyChartObjShared(boolean b );
	public final native int historyChartMode();
	public final native boolean historyChartMode(int mode);
	public final native boolean historyChartDataWindow();
	public final native boolean historyChartDataWindow(boolean b );
	public final native boolean historyChartClick(float x, float y );
	public final native boolean historyChartMove(float x0, float y0, float x1, float y1, float dx, float dy);
	public final native void historyChartStopMove();
	protected final native boolean historyChartSave();
	public final native boolean historyChartWindows(List<ChartWindowInfo> out );
	public final native int historyChartTextColor();
	public final native void historyChartCursorMode(int i );
	public final native int historyChartCursorMode();
	public final native void historyChartColorScheme(int mode );
	public final native void historyChartColorScheme(ChartColorInfo info );
	public final native ChartColorInfo historyChartGetCurrentColors();
	public final native ChartColorInfo historyChartGetDefaultColors(int i );
	
	public final native boolean historyChartPointerDown(float x, float y );
	public final native boolean historyChartPointerUp(float x, float y );

	public final native int historyChartBorderRight();
	
	public final native int historyIndicatorAdd(boolean type);
	public final native boolean historyIndicatorDelete(int w, int i);
	public final native void historyIndicatorDelete();
	public final native int historyIndicatorCreate(int cs, String name);
	public final native boolean historyIndicatorUpdate(int w, int i, IndicatorInfo info);
	public final native boolean historyIndicatorUpdate(IndicatorInfo info);
	public final native boolean historyIndicatorSettingsDefault();
	public final native boolean historyIndicatorSettingsDefault(int w, int i);
	public final native boolean historyIndicatorLevelsDefault();
	public final native boolean historyIndicatorLevelsDefault(int w, int i);
	public final native boolean historyIndicatorInfo(IndicatorInfo info);
	public final native boolean historyIndicatorInfo(int w, int i, IndicatorInfo dst);
	public final native boolean historyIndicatorsGet(List<IndicatorDescription> out );

	public final native void historySync();
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public int getSelectedType() {
		return selectedType;
	}
	
	public String getSelectedSymbol() {
		return selectedSymbol;
	}
	
	public boolean isSelectedTradable() {
		return selectedTradable;
	}
	
	/**
	 * Returns null while the native library is not loaded; otherwise creates the renderer on first
	 * use with the application context, and its constructor already tries to load resources.
	 */
	public ChartRenderer getSharedChart() {
		if ( LMAApplication.getNativeLoaded () == false )
			return null;
			
		synchronized ( chartLock ) {
			if ( sharedChart == null )
				sharedChart = new ChartRenderer( TerminalNative._sAppContext );
			
			return sharedChart;
		}
	}
	
	/**
	 * Points the shared renderer at a new context and reloads: a cached glyph atlas is re-sent and
	 * the banner is decoded again from the new context's resources.
	 */
	protected void updateContext( Context context ) {
		synchronized ( chartLock ) {
			if ( sharedChart != null ) {
				sharedChart.setContext( context );
				sharedChart.loadResources();
			}
		}
	}
	
	@Override
	public boolean openBase(String name, long id) {
		if ( !super.openBase( name, id ) )
			return false;
		
		StringBuilder path = FilePaths.getServerPath( name );
		
		if ( path == null || !initialize( historyCacheBudget,  path.toString() ) )
			return false;
		
		// Indicators load only when a charts path exists; without one, the next check fails
		// anyway.
		if ( ( path = FilePaths.getChartsPath() ) != null )
			if ( !initializeIndicators( path.append( "indicator.dat" ).toString() ) )
				return false;
		
		if ( ( path = FilePaths.getChartsPath() ) == null )
			return false;
		
		path.append( "charts.dat" );

		// onDisconnect drops this listener only on a full stop, so a reopen after a partial
		// disconnect finds it still registered.
		if ( !TerminalPublisher.hasHandler( (short) 3001, chartListener ) )
			subscribe( (short) 3001, chartListener );
		
		loadChart( path.toString() );
		
		if ( !initializeObjects() )
			return false;
		
		// Re-sends the last surface size so the newly opened chart is laid out for a view that
		// already exists.
		synchronized ( chartLock ) {
			if ( sharedChart != null )
				sharedChart.applySurfaceSize();
			
			return true;
		}
	}
	
	@Override
	protected void onDisconnect( boolean stop ) {
		super.onDisconnect( stop );
		shutdown( stop );
		
		if ( stop ) {
			unsubscribe( (short) 3001, chartListener );
			
			selectedType = 0;
			selectedIndex = 0;
			selectedSymbol = null;
			selectedTradable = false;
			
			publish(32764, 0, 0, null);
		}
	}
}
