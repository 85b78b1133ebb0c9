/*
 * Routes terminal events from any thread to listeners on the main thread. publish and pumpMessage
 * post an Android Message whose what is the event code; MainHandler receives it on the main
 * looper, and notifyHandlers calls onEvent(arg1, arg2, obj) on each listener subscribed under that
 * code cast to short. Listeners are held by WeakReference, so subscribing does not keep them
 * alive, and initialize must run before publishing or events are dropped.
 */
package com.raldavo.serformance.terminal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.raldavo.anader.tools.Keep;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

@Keep
public class Publisher {
	private static class MainHandler extends Handler {
		MainHandler() {
			super( Looper.getMainLooper() );
		}
		
		@Override
		public void handleMessage( Message msg ) {
			Publisher.notifyHandlers( msg.what, msg.arg1, msg.arg2, msg.obj );
			super.handleMessage( msg );
		}
	}
	
	/**
	 * Null until initialize runs; pumpMessage then returns false and drops the event.
	 */
	private static volatile MainHandler _sHandler = null;
	private static Map<Short, Vector<WeakReference<TerminalEventListener>>> _mHandlers = new HashMap<>();
	private static final Object _mLock = new Object();
	/**
	 * Reused snapshot for notifyHandlers, which only MainHandler calls, on the main thread.
	 */
	private static final Vector<TerminalEventListener> _sBuffer = new Vector<>();
	
	public static boolean hasHandler(short event, TerminalEventListener l) {
		synchronized (_mLock) {
			if (!_mHandlers.containsKey( event))
				return false;
			
			Vector<WeakReference<TerminalEventListener>> l0 =
				_mHandlers.get(event );
			
			if (l0 == null)
				return false;
			
			for (int i = l0.size() - 1; i >= 0; i--) {
				if (l0.get( i).get() == l )
					return true;
			}
			
			return false;
		}
	}
	
	public static void initialize() {
		_sHandler = new MainHandler ();
	}
	
	/**
	 * Copies the live listeners into _sBuffer under the lock, then calls them with the lock
	 * released, so listeners may change subscriptions during their callback. Each slot is nulled
	 * before its call, so the buffer keeps no listener afterwards, and cleared references come out
	 * null and are skipped. The event code itself is not passed to listeners.
	 */
	private static void notifyHandlers(int what, int arg1, int arg2, Object obj ) {
		int idx = 0;
		
		synchronized ( _mLock ) {
			if ( !_mHandlers.containsKey( (short) what ) )
				return;
			
			Vector<WeakReference<TerminalEventListener>> l0 =
			                                  _mHandlers.get( (short) what );
			
			if ( l0 == null )
				return;
			
			idx = l0.size();
			
			if ( _sBuffer.size() < idx )
				_sBuffer.setSize( idx );
			
			for ( int i = 0; i < l0.size(); i++ ) {
				_sBuffer.set( i, l0.get( i ).get() );
			}
		}
		
		for ( int i = 0; i < idx; i++ ) {
			TerminalEventListener l = _sBuffer.get( i );
			
			_sBuffer.set( i, null );
			
			if ( l != null )
				l.onEvent( arg1, arg2, obj );
		}
	}
	
	public static void publish(int what, int arg1, int arg2, Object obj ) {
		pumpMessage( what, arg1, arg2, obj );
	}
	
	public static void publish(int what, int arg1, int arg2 ) {
		pumpMessage( what, arg1, arg2, null );
	}
	
	public static void publish(int what ) {
		pumpMessage( what, 0, 0, null );
	}
	
	@Keep
	public static boolean pumpMessage(int what, int arg1, int arg2, Object obj ) {
		if ( _sHandler != null ) {
			_sHandler.sendMessage( Message.obtain( _sHandler, what, arg1, arg2, obj ) );
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Adds l once per event; a repeated subscribe of the same listener returns without adding, as
	 * does a key mapped to null.
	 */
	public static void subscribe(short event, TerminalEventListener l ) {
		synchronized ( _mLock ) {
			Vector<WeakReference<TerminalEventListener>> l0;
			
			if ( !_mHandlers.containsKey( event ) ) {
				l0 = new Vector<>();
				
				_mHandlers.put( event, l0 );
			} else {
				l0 = _mHandlers.get( event );
				
				if ( l0 == null )
					return;
					
				for ( int i = l0.size() - 1; i >= 0; i-- ) {
					if ( l0.get( i ).get() == l )
						return;
				}
			}
			
			l0.add( new WeakReference<>( l ) );
		}
	}
	
	@Keep
	public static boolean subscribed( short event ) {
		synchronized ( _mLock ) {
			Vector<WeakReference<TerminalEventListener>> l0 = _mHandlers.get( event );
			
			return ( l0 != null && l0.size() > 0 );
		}
	}
	
	public static void unsubscribe( short event, TerminalEventListener l ) {
		synchronized ( _mLock ) {
			if ( !_mHandlers.containsKey( event ) )
				return;
			
			Vector<WeakReference<TerminalEventListener>> l0 = _mHandlers.get( event );
			
			if ( l0 == null )
				return;
			
			// Scans from the end, pruning cleared references it passes, and stops at the first
			// match; a list left empty removes the key, so subscribed then returns false.
			for ( int i = l0.size() - 1; i >= 0; i-- ) {
				TerminalEventListener l1 = l0.get( i ).get();
				
				if ( l1 == null )
					l0.remove( i );
				else if ( l1 == l ) {
					l0.remove( i );
					
					break;
				}
			}
			
			if ( l0.size() == 0 )
				_mHandlers.remove( event );
		}
	}
	
	protected void clearHandlers() {
		synchronized ( _mLock ) {
			_mHandlers.clear();
		}
	}
}
