/*
 * Shows one message from the terminal mailbox in a WebView and offers a reply action.
 * onViewCreated reads the message id from the arguments and attaches a link handler to the
 * WebView. onStart sets the sender as the title and starts a loader thread that runs
 * loadMailContent, and onStop interrupts and joins that thread. loadMailContent fetches the raw
 * text, replaces #...# template variables with account and trade figures, and turns the result
 * into HTML: full HTML is kept as it is, MIME content goes through MhtmlParser, and plain text is
 * wrapped. Then, on the UI thread, it marks the message read and loads it with a base URL in the
 * app cache.
 */
package com.raldavo.serformance.ui.mail;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalMail;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.MhtmlParser;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.AccountRecord;
import com.raldavo.serformance.types.MailMessage;
import com.raldavo.serformance.types.TradeInfoRecord;
import com.raldavo.serformance.ui.common.BaseFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class MailFragment extends BaseFragment implements Runnable {
	/**
	 * Static and shared by every instance; each constructor call sets it to UTC again.
	 */
	static private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");
	private final MhtmlParser htmlConverter = new MhtmlParser();
	private long mailId;
	/**
	 * Set in onStart and cleared in onStop, so at most one loader runs per started fragment.
	 */
	private Thread loaderThread = null;
	private WebView webView;

	public MailFragment() {
		super(2);
		TimeZone tzUtc = TimeZone.getTimeZone("UTC");
		dateFormat.setTimeZone(tzUtc);
		// Only tablets show the reply action as an options menu.
		if (DisplayUtils.isTablet())
			setHasOptionsMenu(true);
	}

	/**
	 * Returns the cache path ending in "/html/", creating the folder if needed, or null when there
	 * is no context or cache folder or the folder cannot be made.
	 */
	private static String ensureHtmlCacheDir(Context context) {
		if (context == null)
			return null;

		File cacheDir = context.getCacheDir();
		if (cacheDir == null)
			return null;

		String htmlCacheDir = cacheDir.getPath() + "/html/";
		final File cacheFile = new File(htmlCacheDir);
		cacheFile.deleteOnExit();
		if (!cacheFile.exists() && !cacheFile.mkdir())
			return null;

		return htmlCacheDir;
	}
	/**
	 * Runs on the loader thread and does all the slow work there; only marking the message read
	 * and the WebView calls go to the UI thread. It returns early without rendering when there is
	 * no terminal instance, text, view or activity.
	 */
	private void loadMailContent(final WebView view, final long mailId) {
		final Terminal terminal = Terminal.getInstance();
		final Activity activity = getActivity();
		if (terminal == null)
			return;

		final Object text = terminal.mailViewGetText(mailId);
		String htmlContent = text == null ? null : text.toString();

		// The text is converted with toString first, then released here.
		if (text instanceof MQString)
			((MQString) text).release();

		htmlContent = applyTemplateVariables(htmlContent);

		final String baseDirPath;

		if (htmlContent == null)
			return;

		if (view == null)
			return;

		// Case-insensitive check of the first characters, so "<HTML>" and "<!doctype html>" are
		// also treated as complete documents.
		if (htmlContent.regionMatches(true, 0, "<html", 0, 5)
		|| htmlContent.regionMatches(true, 0, "<!DOCTYPE html", 0, 14)) {
			baseDirPath = ensureHtmlCacheDir(activity);
		} else {
			// Content with both MIME headers is taken as MHTML; the parser gets the cache folder
			// along with the text.
			if (htmlContent.contains("MIME-Version:") && htmlContent.contains("Content-Type:")) {
				baseDirPath = ensureHtmlCacheDir(activity);
				htmlContent = htmlConverter.parseMhtml(htmlContent, baseDirPath);
			} else {
				// Any other text is treated as plain and wrapped in a minimal HTML page inside a
				// DIV.
				baseDirPath = ensureHtmlCacheDir(activity);
				htmlContent = "<HTML><HEAD></HEAD><BODY><BLOCKQUOTE dir=ltr style=\"PADDING-RIGHT: 0px; PADDING-LEFT: 5px; MARGIN-LEFT: 5px; BORDER-LEFT: #000000 2px solid; MARGIN-RIGHT: 0px\">\n" +
						"</BLOCKQUOTE>\n" +
						"<DIV>" + htmlContent + "</DIV>" +
						"\n</BODY></HTML>";
			}
		}

		if (activity == null)
			return;

		final String htmlContentFinal = htmlContent;
		// WebView may only be touched on the UI thread, so marking read and loading are posted
		// there.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				terminal.mailSetReaded(mailId);

				view.clearCache(true);
				// Relative references in the page resolve against the html cache folder given as
				// the base URL.
				if (htmlContentFinal != null && !htmlContentFinal.isEmpty())
					view.loadDataWithBaseURL("file://" + baseDirPath, htmlContentFinal, "text/html", "utf-8", null);
			}
		});
	}

	@Override
	public void addMenuItems(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.add(Menu.NONE, R.id.menu_mail_send, Menu.NONE, R.string.mail_reply);
		item.setIcon(R.drawable.ic_mail_reply);

		TerminalMail terminal = Terminal.getInstance();
		// Reply is shown but disabled when there is no terminal instance or mail is turned off.
		if (terminal == null || !terminal.mailIsMailEnabled())
			item.setEnabled(false);

		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	/**
	 * Returns null for null content or without a terminal instance. Scans for each '#' and, if a
	 * known template starts there, replaces it. For example "Hi #LOGIN#!" gives "Hi ", then the
	 * account id, then "!", and an unmatched "a#b" comes back unchanged.
	 */
	String applyTemplateVariables(String content) {
		final int MAIL_TEMPLATE_WL_COMPANY = 0;
		final int MAIL_TEMPLATE_WL_LINK = 1;
		final int MAIL_TEMPLATE_WL_EMAIL = 2;
		final int MAIL_TEMPLATE_WL_PHONE = 3;
		final int MAIL_TEMPLATE_WL_ADDRESS = 4;
		final int MAIL_TEMPLATE_WL_PROGRAM = 5;
		final int MAIL_TEMPLATE_LOGIN = 6;
		final int MAIL_TEMPLATE_USERNAME = 7;
		final int MAIL_TEMPLATE_CURRENCY = 8;
		final int MAIL_TEMPLATE_BALANCE = 9;
		final int MAIL_TEMPLATE_CREDIT = 10;
		final int MAIL_TEMPLATE_EQUITY = 11;
		final int MAIL_TEMPLATE_MARGIN = 12;
		final int MAIL_TEMPLATE_MARGIN_FREE = 13;
		final int MAIL_TEMPLATE_MARGIN_LEVEL = 14;
		final int MAIL_TEMPLATE_LAST = 15;

		Terminal mtTerminal = Terminal.getInstance();
		final String[] templates = {"#WL_COMPANY#", "#WL_LINK#", "#WL_EMAIL#", "#WL_PHONE#",
				"#WL_ADDRESS#", "#WL_PROGRAM#", "#LOGIN#", "#CURRENCY#", "#USERNAME#", "#BALANCE#",
				"#CREDIT#", "#EQUITY#", "#MARGIN#", "#MARGIN_FREE#", "#MARGIN_LEVEL#" };

		if (content == null || mtTerminal == null)
			return null;

		AccountRecord account = mtTerminal.accountsGet(mtTerminal.getAccountId());
		// Trade figures are read once into a fresh record and reused for every money variable in
		// the text.
		TradeInfoRecord tradeInfo = new TradeInfoRecord();
		mtTerminal.tradeGetInfo(tradeInfo);
		StringBuilder string;

		// search in text variables occurrence
		string = new StringBuilder();
		for(int i = 0;;) {
			// substitute variables
			int len = content.length();
			int var = content.indexOf('#', i);
			if (var == -1) {
				string.append(content.substring(i));
				break;
			}

			// substitute nearest variable
			int next = len;
			int found = MAIL_TEMPLATE_LAST;
			// Tests every template at the '#' found; a match sets next to that position, so next
			// stays at len otherwise.
			for (int n = 0; n < MAIL_TEMPLATE_LAST; n++) {
				if (content.regionMatches(var, templates[n], 0, templates[n].length())) {
					next = var;
					found = n;
				}
			}

			// variable was not found
			if (found == MAIL_TEMPLATE_LAST) {
				string.append(content.substring(i, var+1));
				i = var + 1;
				continue;
			}

			// the template list is not in the order of the template types
			int type = -1;
			switch (templates[found]) {
				case "#MARGIN#":
					type = MAIL_TEMPLATE_MARGIN;
					break;
				case "#CREDIT#":
					type = MAIL_TEMPLATE_CREDIT;
					break;
				case "#WL_EMAIL#":
					type = MAIL_TEMPLATE_WL_EMAIL;
					break;
				case "#LOGIN#":
					type = MAIL_TEMPLATE_LOGIN;
					break;
				case "#WL_PHONE#":
					type = MAIL_TEMPLATE_WL_PHONE;
					break;
				case "#WL_LINK#":
					type = MAIL_TEMPLATE_WL_LINK;
					break;
				case "#BALANCE#":
					type = MAIL_TEMPLATE_BALANCE;
					break;
				case "#EQUITY#":
					type = MAIL_TEMPLATE_EQUITY;
					break;
				case "#WL_ADDRESS#":
					type = MAIL_TEMPLATE_WL_ADDRESS;
					break;
				case "#MARGIN_LEVEL#":
					type = MAIL_TEMPLATE_MARGIN_LEVEL;
					break;
				case "#USERNAME#":
					type = MAIL_TEMPLATE_USERNAME;
					break;
				case "#WL_PROGRAM#":
					type = MAIL_TEMPLATE_WL_PROGRAM;
					break;
				case "#CURRENCY#":
					type = MAIL_TEMPLATE_CURRENCY;
					break;
				case "#WL_COMPANY#":
					type = MAIL_TEMPLATE_WL_COMPANY;
					break;
				case "#MARGIN_FREE#":
					type = MAIL_TEMPLATE_MARGIN_FREE;
					break;
				default:
					break;
			}

			// Each case first copies the text between the scan position and the template, then
			// appends the value; a missing account record gives an empty string.
			switch (type) {
				case MAIL_TEMPLATE_WL_COMPANY:
					string.append(content.substring(i, next));
					string.append(account != null ? account.company : "");
					break;
				case MAIL_TEMPLATE_WL_LINK:
				case MAIL_TEMPLATE_WL_EMAIL:
				case MAIL_TEMPLATE_WL_PHONE:
				case MAIL_TEMPLATE_WL_ADDRESS:
					// these variables are kept as they are
					string.append(content.substring(i, next));
					string.append(templates[found]);
					break;
				case MAIL_TEMPLATE_WL_PROGRAM:
					string.append(content.substring(i, next));
					string.append("MetaTrader 4 for Android");
					break;
				case MAIL_TEMPLATE_LOGIN:
					string.append(content.substring(i, next));
					string.append(mtTerminal.getAccountId());
					break;
				case MAIL_TEMPLATE_USERNAME:
					string.append(content.substring(i, next));
					string.append(account != null ? account.login : "");
					break;
				case MAIL_TEMPLATE_CURRENCY:
					string.append(content.substring(i, next));
					string.append(account != null ? account.currency : "");
					break;
				case MAIL_TEMPLATE_BALANCE:
					string.append(content.substring(i, next));
					ValueFormatter.appendValue(string, tradeInfo.balance, tradeInfo.digits);
					break;
				case MAIL_TEMPLATE_CREDIT:
					string.append(content.substring(i, next));
					ValueFormatter.appendValue(string, tradeInfo.credit, tradeInfo.digits);
					break;
				case MAIL_TEMPLATE_EQUITY:
					string.append(content.substring(i, next));
					ValueFormatter.appendValue(string, tradeInfo.equity, tradeInfo.digits);
					break;
				case MAIL_TEMPLATE_MARGIN:
					string.append(content.substring(i, next));
					ValueFormatter.appendValue(string, tradeInfo.margin, tradeInfo.digits);
					break;
				case MAIL_TEMPLATE_MARGIN_FREE:
					string.append(content.substring(i, next));
					ValueFormatter.appendValue(string, tradeInfo.marginFree, tradeInfo.digits);
					break;
				case MAIL_TEMPLATE_MARGIN_LEVEL:
					string.append(content.substring(i, next));
					ValueFormatter.appendValue(string, tradeInfo.marginLevel, tradeInfo.digits);
					break;
			}

			// Each template ends with '#', so this skips past its closing '#'.
			i = next + templates[found].length();
		}

		return string.toString();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_mail, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == null)
			return false;

		switch (item.getItemId()) {
			// Opens the write screen with this message as the parent for the reply.
			case R.id.menu_mail_send: {
				Bundle bundle = new Bundle();
				bundle.putLong("ParentId", mailId);
				openScreenWithArgs(MainScreen.MAIL_WRITE, bundle);
				return true;
			}

			default:
				return false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		TerminalMail terminal = Terminal.getInstance();
		// The title is set only when the message is still found by its id.
		MailMessage mail = terminal == null ? null : terminal.mailGetById(mailId);
		if (mail != null)
			setTitle(mail.sender);

		updateMainActivity();
		// A new thread on each start, so coming back to the screen reloads the content.
		loaderThread = new Thread(this);
		loaderThread.start();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Joining waits only for the background part; work already posted to the UI thread still
		// runs.
		if (loaderThread != null) {
			loaderThread.interrupt();
			try {
				loaderThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			loaderThread = null;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		if (bundle == null)
			return;

		// When the id is missing, webView is never set and the loader returns before anything is
		// rendered.
		mailId = bundle.getLong("MailId", -1);
		if (mailId == -1)
			return;

		webView = view.findViewById(R.id.content);
		webView.setWebViewClient(new MailLinkClient());
	}

	@Override
	public void run() {
		loadMailContent(webView, mailId);
	}

	/**
	 * Any non-null URL is sent to an outside viewer and true keeps the WebView from loading it
	 * itself; a failure to open it is only logged to the journal.
	 */
	private class MailLinkClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException | IllegalStateException e) {
					Journal.add("Android", "Unable to open browser: " + e);
				}
				return true;
			} else
				return false;
		}
	}
}
