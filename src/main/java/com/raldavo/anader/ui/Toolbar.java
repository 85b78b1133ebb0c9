/*
 * App toolbar inflated from its own layout that can be shown or hidden and forwards back-button
 * clicks to a given listener. updateBackIcon adapts the back icon to drawer mode: on tablets it
 * hides the icon and disables the button, on phones it swaps between drawer and back drawables.
 * setLeftPartVisible toggles the phone view.
 */
package com.raldavo.anader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;

public class Toolbar extends FrameLayout {

	private View appIconView;

	private View backButton;

	private View phoneView;

	private View leftPartView;

	private ImageView backIcon;

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public Toolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		inflate(context, R.layout.custom_title, this);

		appIconView = findViewById(R.id.actionbar_app_icon);
		phoneView = findViewById(R.id.action_bar_phone);
		leftPartView = null;
		backButton = findViewById(R.id.actionbar_back);
		backIcon = findViewById(R.id.actionbar_back_icon);
	}

	public void hide() {
		setVisibility(GONE);
	}

	public void updateBackIcon(boolean drawer) {
		if (backIcon == null)
			return;

		// On tablets the drawer state only hides or shows the icon and toggles clickability; on
		// phones the icon stays visible and only its drawable changes, leaving clickability as it
		// was.
		if (DisplayUtils.isTablet()) {
			if (drawer) {
				backIcon.setVisibility(View.INVISIBLE);
				backButton.setClickable(false);
			} else {
				backIcon.setVisibility(View.VISIBLE);
				backButton.setClickable(true);
			}
		} else if (drawer) {
			backIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_navigation_drawer));
		} else {
			backIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_actionbar_back));
		}
	}

	public boolean isBarVisible() {
		// INVISIBLE counts as not visible here, and the visibility of parent views is not
		// considered.
		return getVisibility() == VISIBLE;
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	@Override
	public void setBackgroundResource(int resId) {
		super.setBackgroundResource(resId);
	}

	public void setLeftPartVisible(boolean visible) {
		// Does nothing when the layout has no phone view.
		if (phoneView == null)
			return;
		phoneView.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (leftPartView != null) {
			leftPartView.setVisibility(visible ? View.GONE : View.VISIBLE);
		}
	}

	public void setOnBackListener(OnClickListener listener) {
		// Replaces any earlier listener; silently ignored when the layout has no back button.
		if (backButton != null) {
			backButton.setOnClickListener(listener);
		}
	}
}
