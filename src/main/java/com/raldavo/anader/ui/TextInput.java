/*
 * Labelled text field built from an inflated layout holding an EditText and a label view. The
 * label, hint and input type come from XML attributes. The chosen input type is kept so
 * re-enabling can restore it, since disabling sets the field to TYPE_NULL. Touching the label
 * focuses the field and asks for the soft keyboard.
 */
package com.raldavo.anader.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.Styleable;

public class TextInput extends FrameLayout {

	/**
	 * Remembered copy of the last type given to setInputType, used by setEnabled(true) to undo the
	 * TYPE_NULL set while disabled.
	 */
	private int inputType = InputType.TYPE_NULL;

	private EditText input = null;

	private TextView hintView = null;

	public TextInput(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUi(context);
		// setupUi must run first: loadAttributes reads the inflated field's input type and writes
		// to both views, and fails if either is missing.
		loadAttributes(context, attrs);
	}

	public TextInput(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupUi(context);
		loadAttributes(context, attrs);
	}

	private void loadAttributes(Context context, AttributeSet attrs) {
		// Attribute indexes follow the order in Styleable.TextInput: 0 is the label, 1 the hint, 2
		// the input type (the inflated field's type when absent). recycle runs even if reading fails.
		TypedArray attributes = context.obtainStyledAttributes(attrs, Styleable.TextInput, 0, 0);
		try {
			String label = attributes.getString(0);
			String hint = attributes.getString(1);
			int defaultInputType = attributes.getInteger(2, input.getInputType());
			hintView.setText(label);
			input.setHint(hint);
			setInputType(defaultInputType);
		} finally {
			attributes.recycle();
		}
	}

	private void setupUi(Context context) {
		inflate(context, R.layout.record_text_input, this);
		input = findViewById(R.id.value);
		hintView = findViewById(R.id.hint);
		if (hintView != null) {
			// Returning false leaves the touch to the label's normal handling after the focus and
			// keyboard request.
			hintView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (input != null) {
						input.requestFocus();
						InputMethodManager manager = (InputMethodManager)
								hintView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (manager != null) {
							manager.showSoftInput(input, 0);
						}
					}
					return false;
				}
			});
		}
	}

	public void addTextWatcher(TextWatcher watcher) {
		input.addTextChangedListener(watcher);
	}

	public CharSequence getText() {
		if (input != null) {
			return input.getText();
		} else {
			return "";
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (input != null) {
			if (!enabled) {
				// Disabling drops the field's type to TYPE_NULL; enabling restores the stored
				// type, so a type set on the EditText by other means is lost after a disable
				// cycle.
				input.setInputType(InputType.TYPE_NULL);
				input.setEnabled(false);
			} else {
				input.setEnabled(true);
				input.setInputType(inputType);
			}
		}
	}

	public void setFilters(InputFilter[] filters) {
		if (input != null) {
			input.setFilters(filters);
		}
	}

	/**
	 * Stores the type even when the field is missing, so it can still be used later by
	 * setEnabled(true).
	 */
	public void setInputType(int inputType) {
		this.inputType = inputType;
		if (input != null) {
			input.setInputType(inputType);
		}
	}

	public void setRightHint(CharSequence hint) {
		// Replaces the hint read from the XML attributes.
		input.setHint(hint);
	}

	public void setText(CharSequence text) {
		if (input != null)
			input.setText(text);
	}
}
