package com.raldavo.serformance.ui.widgets;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raldavo.serformance.ui.indicators.view.ColorsPallet;

/**
 * Dialog showing a ColorsPallet. The colour and the listener may be set before or after show; the
 * pallet gets them when its view exists. The listener is held here because the pallet holds it only
 * weakly.
 */
public class ColorPickerDialog extends DialogFragment {

	private int color;
	private ColorsPallet.OnColorSelectedListener listener;
	private ColorsPallet pallet;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pallet = new ColorsPallet(inflater.getContext(), null);
		// The colour is set before the listener, so showing the dialog reports no selection.
		pallet.setCurrentColor(color);
		pallet.setOnColorSelectedListener(listener);
		return pallet;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		pallet = null;
	}

	public void setColor(int color) {
		this.color = color;
		if (pallet != null) {
			pallet.setOnColorSelectedListener(null);
			pallet.setCurrentColor(color);
			pallet.setOnColorSelectedListener(listener);
		}
	}

	public void setOnColorSelectedListener(ColorsPallet.OnColorSelectedListener listener) {
		this.listener = listener;
		if (pallet != null)
			pallet.setOnColorSelectedListener(listener);
	}
}
