/*
 * Lets the user crop a bitmap and turns the crop into a 512×512 image, which is either set as a
 * chat's avatar or handed to a caller's callback. Both static entry points put the bitmap under
 * "image" and the chat id under "chat" in the fragment arguments. onViewCreated reads the bitmap
 * back into the crop view and wires the cancel and done buttons to onClick. On tablets the
 * fragment shows as a floating dialog sized in onStart; on phones the activity hosts it and its
 * own title bar is hidden.
 */
package com.raldavo.serformance.ui.chat;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.TitleBar;
import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.ui.chat.controls.CropView;
import com.raldavo.serformance.ui.common.BaseDialogFragment;
import com.raldavo.serformance.ui.common.MetaTraderBaseActivity;
import com.raldavo.terr.ChatFacade;

import unnamed.CropTitleBarHelper;

public class ChatCropDialog extends BaseDialogFragment implements View.OnClickListener {
	private CropView cropView;
	private CropCallback callback = null;

	/**
	 * A null image returns without showing anything. On phones the activity opens the screen from
	 * the arguments alone, so no instance is built here.
	 */
	public static void showForChat(MetaTraderBaseActivity activity, Bitmap image, long chatId) {
		if (image == null) {
			return;
		}

		Bundle args = new Bundle();
		args.putParcelable("image", image);
		args.putLong("chat", chatId);

		if (DisplayUtils.isTablet()) {
			ChatCropDialog fragment = new ChatCropDialog();
			fragment.setArguments(args);
			fragment.show(activity.getFragmentManager(), null);
		} else {
			activity.openDialog(MainScreen.CHAT_CROP, args);
		}
	}

	/**
	 * A chat id of 0 tells the done handler to skip the avatar update, so only the callback
	 * receives the result. The callback is held only in a field, not in the Bundle, so this method
	 * builds the fragment instance on both form factors and passes it to showFragment on phones.
	 */
	public static void showWithCallback(MetaTraderBaseActivity activity, Bitmap image, CropCallback callback) {
		if (image == null) {
			return;
		}

		Bundle args = new Bundle();
		args.putParcelable("image", image);
		args.putLong("chat", 0);

		ChatCropDialog fragment = new ChatCropDialog();
		fragment.callback = callback;
		fragment.setArguments(args);

		if (DisplayUtils.isTablet()) {
			fragment.show(activity.getFragmentManager(), null);
		} else {
			activity.showFragment(fragment, args);
		}
	}

	@Override
	protected void onDismissRequested() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_cancel:
				this.handleBack();
				break;

			case R.id.button_done:
				Bundle args = getArguments();

				// If the crop view or the arguments are missing, nothing is produced, but the
				// screen still closes through handleBack below.
				if ((cropView != null) && (args != null)) {
					long chatId = args.getLong("chat", 0L);
					// The crop result is read before the source is cleared from the view.
					Bitmap croppedImage = cropView.getResult();
					Bitmap normalizedImage;
					cropView.setSource(null);

					// On OutOfMemoryError the scale is retried once after requesting a GC; a
					// second failure propagates out of onClick.
					try {
						normalizedImage = Bitmap.createScaledBitmap(croppedImage, 512, 512, true);
					} catch (OutOfMemoryError ex) {
						System.gc();
						normalizedImage = Bitmap.createScaledBitmap(croppedImage, 512, 512, true);
					}

					if (chatId != 0) {
						ChatFacade.getInstance().setAvatar(chatId, normalizedImage);
					}

					if (callback != null) {
						callback.onCropDone(normalizedImage);
					}
				}

				this.handleBack();
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Dialog dialog = getDialog();

		// getDialog is non-null only when the fragment is shown as a floating dialog; the
		// transparent window background lets the layout's own background show through.
		if (dialog != null) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			Window window = dialog.getWindow();

			if (window != null) {
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
		}

		return inflater.inflate(R.layout.fragment_chat_crop, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (DisplayUtils.isTablet()) {
			Dialog dialog = getDialog();
			Window window = dialog.getWindow();

			if (window != null) {
				// The height fills the screen while the width follows the content.
				window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
			}
		}

		this.setTitleResource(R.string.category_chat);
		this.setBarStyle(R.drawable.actionbar_back, R.color.nav_bar_dark);
	}

	@Override
	public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
		View titleBar = fragmentView.findViewById(R.id.title);

		if (titleBar != null) {
			if (DisplayUtils.isTablet()) {
				this.setActionBarHost(new CropTitleBarHelper((TitleBar) fragmentView.findViewById(R.id.title), this));
			} else {
				titleBar.setVisibility(View.GONE);
			}
		}

		// The bitmap comes from the arguments packed by showForChat or showWithCallback.
		Bundle args = getArguments();
		Bitmap image = (args != null) ? ((Bitmap) args.getParcelable("image")) : null;

		cropView = fragmentView.findViewById(R.id.editor);

		if (cropView != null) {
			cropView.setSource(image);
		}

		View cancelButton = fragmentView.findViewById(R.id.button_cancel);

		if (cancelButton != null) {
			cancelButton.setOnClickListener(this);
		}

		View doneButton = fragmentView.findViewById(R.id.button_done);

		if (doneButton != null) {
			doneButton.setOnClickListener(this);
		}
	}

	interface CropCallback {
		void onCropDone(Bitmap croppedImage);
	}
}
