/*
 * Title bar view that inflates its own layout, shows a title and subtitle, and exposes its menu
 * container so callers can add item views. Back clicks are forwarded to a listener held only
 * through a weak reference.
 */
package com.raldavo.anader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raldavo.serformance.R;

import java.lang.ref.WeakReference;

public class TitleBar extends FrameLayout implements View.OnClickListener {

	private ViewGroup menuLayout;

	private TextView titleView;

	private TextView subtitleView;

	private View backView;

	/**
	 * Only a weak reference is kept, so the caller must hold the listener elsewhere; an otherwise
	 * unreferenced listener can be collected and back clicks then do nothing.
	 */
	private WeakReference<OnClickListener> backListener;

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUi(context);
	}

	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupUi(context);
	}

	private void setupUi(Context context) {
		inflate(context, R.layout.record_titlebar, this);
		backView = findViewById(R.id.actionbar_back);
		menuLayout = findViewById(R.id.main_menu);
		titleView = findViewById(R.id.main_title);
		subtitleView = findViewById(R.id.main_subtitle);
		if (backView != null) {
			backView.setOnClickListener(this);
		}
	}

	public void setSubtitle(String text, int textSizeId) {
		if (subtitleView != null) {
			subtitleView.setText(text);
			// The int is passed to setTextSize as a size in scaled pixels, not resolved as a
			// resource id.
			subtitleView.setTextSize(textSizeId);
		}
	}

	public void setTitle(String text, int textSizeId) {
		if (titleView != null) {
			titleView.setText(text);
			titleView.setTextSize(textSizeId);
		}
	}

	public ViewGroup getMenuLayout() {
		return menuLayout;
	}

	@Override
	public void onClick(View v) {
		// Null when no listener was set or it has been collected, in which case the click is
		// dropped.
		View.OnClickListener listener = backListener == null ? null : backListener.get();
		if (listener != null) {
			listener.onClick(v);
		}
	}

	public void setOnBackListener(OnClickListener listener) {
		backListener = new WeakReference<OnClickListener>(listener);
	}
}
