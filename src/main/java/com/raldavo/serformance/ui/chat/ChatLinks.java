package com.raldavo.serformance.ui.chat;

import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * Turns web addresses, e-mails and app scheme links in a message text into link spans. A click on
 * a link goes to the text view's LinkView when it has one, otherwise the link opens in the
 * matching app.
 */
public final class ChatLinks {

	public interface LinkView {
		boolean onLinkClick(String url, View widget);
	}

	private ChatLinks() {
	}

	/**
	 * Sets the text size in sp and links the web addresses and e-mails in the text.
	 */
	public static void stylize(TextView textView, int textSizeSp, LinkView linkView) {
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
		Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		bindLinks(textView, linkView);
	}

	/**
	 * Links every match of pattern, with the same arguments as Linkify.addLinks.
	 */
	public static void linkify(TextView textView, Pattern pattern, String scheme, Linkify.MatchFilter matchFilter,
							   Linkify.TransformFilter transformFilter, LinkView linkView) {
		Linkify.addLinks(textView, pattern, scheme, matchFilter, transformFilter);
		bindLinks(textView, linkView);
	}

	private static void bindLinks(TextView textView, LinkView linkView) {
		CharSequence text = textView.getText();
		if (!(text instanceof Spannable)) {
			return;
		}

		Spannable spannable = (Spannable) text;
		for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
			if (span instanceof LinkSpan) {
				continue;
			}
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			int flags = spannable.getSpanFlags(span);
			spannable.removeSpan(span);
			spannable.setSpan(new LinkSpan(span.getURL(), linkView), start, end, flags);
		}
	}

	private static class LinkSpan extends URLSpan {
		private final LinkView linkView;

		LinkSpan(String url, LinkView linkView) {
			super(url);
			this.linkView = linkView;
		}

		@Override
		public void onClick(View widget) {
			if (linkView != null) {
				linkView.onLinkClick(getURL(), widget);
			} else {
				super.onClick(widget);
			}
		}
	}
}
