/*
 * A RingtonePreference whose onRestoreRingtone returns the private ringtone field instead of a
 * persisted value. Nothing in this class assigns that field, so the restored value is null.
 */
package com.raldavo.serformance.ui.widgets;

import android.content.Context;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

public class NotifyRingtonePreference extends RingtonePreference {

	private Uri ringtone;

	@Override
	protected Uri onRestoreRingtone() {
		return ringtone;
	}

	public NotifyRingtonePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NotifyRingtonePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
