/*
 * Shows the news category chooser and wires its favorites and categories rows so that each click
 * sets the view's favorites mode and opens the news list screen. While started, it subscribes to
 * terminal event code 5000 and refreshes the view on the UI thread for each event. On stop it
 * hands the view's categories back to the terminal and unsubscribes. The view is built in
 * onCreateView, which must run before onStart, the listener or a click, since all of them use it.
 */
package com.raldavo.serformance.ui.news.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.ui.common.BaseFragment;

import unnamed.CategoriesView;

public class NewsCategoriesFragment extends BaseFragment  implements View.OnClickListener {

	 /**
	  * Null until onCreateView runs; onClick, onStart, onStop and the event listener dereference
	  * it without a check.
	  */
	 private CategoriesView categoriesView = null;

	 private TerminalEventListener terminalListener;

	 public NewsCategoriesFragment() {
	  super(2);
	  categoriesView = null;
	  terminalListener = new TerminalEventListener() {
	   @Override
	   public void onEvent(int group, int event, Object data) {
	    // getActivity is null once the fragment is detached, and in that case the event is
	    // dropped.
	    Activity a = getActivity();
	    if (a != null)
	     a.runOnUiThread(new Runnable() {
	      @Override
	      public void run() {
	       // Posted to the UI thread because events may arrive on another thread and the view must
	       // only be touched on the UI thread.
	       categoriesView.refresh();
	      }
	     });
	   }
	  };
	 }

	 @Override
	 public void onClick(View v) {
	  if (v == null) return;
	  switch (v.getId()) {
	   case R.id.layout_favorites:
	    // The mode is set on the view before the screen changes, so it is in place when the list
	    // opens.
	    categoriesView.setFavoritesMode(true);
	    openScreen(MainScreen.NEWS_LIST);
	    break;
	   case R.id.layout_categories:
	    categoriesView.setFavoritesMode(false);
	    openScreen(MainScreen.NEWS_LIST);
	    break;
	  }
	 }

	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  ViewGroup p;
	  categoriesView = new CategoriesView(getActivity());
	  p = categoriesView.findViewById(R.id.layout_favorites);
	  // Either row may be missing from the view's layout; a missing row simply gets no click
	  // handling.
	  if (p != null) p.setOnClickListener(this);
	  p = categoriesView.findViewById(R.id.layout_categories);
	  if (p != null) p.setOnClickListener(this);
	  return categoriesView;
	 }

	 @Override
	 public void onStart() {
	  super.onStart();
	  updateMainActivity();
	  setTitle(getString(R.string.categories));
	  // Refreshed before the terminal check, so the view is updated even when no terminal exists.
	  categoriesView.refresh();
	  Terminal terminal = Terminal.getInstance();
	  if (terminal == null) return;
	  terminal.subscribe((short) 5000, terminalListener);
	  // The favorites mode comes back from the terminal on each start, overriding any earlier
	  // click.
	  categoriesView.setFavoritesMode(terminal.newsNeedFavorites());
	 }

	 @Override
	 public void onStop() {
	  super.onStop();
	  Terminal terminal = Terminal.getInstance();
	  if (terminal == null) return;
	  // Categories are written back before unsubscribing; with no terminal, nothing is saved.
	  terminal.newsSetCategories(categoriesView.getCategories());
	  terminal.unsubscribe((short) 5000, terminalListener);
	 }

}
