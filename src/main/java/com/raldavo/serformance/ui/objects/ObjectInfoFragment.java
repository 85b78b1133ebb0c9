/*
 * Edits one terminal object named by the "EXTRA_OBJECT_NAME" argument. onStart loads its
 * ObjectInfo from the terminal, seeds the period flags and has rebuildProperties lay out grouped
 * rows, using createGroupHeader, getRowCount and createPropertyView in group order. The row
 * widgets and dialogs write every change straight into the shared objectInfo and selectedPeriods.
 * The Done item is enabled by canSave, and choosing it runs saveObject, which packs the period
 * flags into objectInfo and hands the object to the terminal. Between onStart and onStop a
 * listener on event 7000 closes the screen when the event data equals the object's name.
 */
package com.raldavo.serformance.ui.objects;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout.LayoutParams;
import android.widget.TextView;

import com.raldavo.anader.ui.MetaTraderSpinner;
import com.raldavo.anader.ui.MetaTraderSpinner.HintAdapter;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalObject;
import com.raldavo.serformance.terminal.TerminalPublisher;
import com.raldavo.serformance.terminal.TerminalSelected;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.ObjectInfo;
import com.raldavo.serformance.types.ObjectInfo.Level;
import com.raldavo.serformance.types.SelectedRecord;
import com.raldavo.serformance.ui.charts.PeriodAdapter;
import com.raldavo.serformance.ui.common.BaseListFragment;
import com.raldavo.serformance.ui.indicators.view.ColorsPallet;
import com.raldavo.serformance.ui.indicators.view.LineStyleView;
import com.raldavo.serformance.ui.widgets.ColorPickerDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is also the TextWatcher for the name field, so edits to the name reach objectInfo
 * and the menu state through afterTextChanged.
 */
public class ObjectInfoFragment extends BaseListFragment implements TextWatcher {
	private String objectName;
	private ObjectInfo objectInfo;
	/**
	 * Holds one flag per entry of PeriodAdapter.PERIODS, at the same index, for the periods the
	 * object is shown on; the dialog, the hint text and saveObject all index it this way.
	 */
	private boolean[] selectedPeriods = new boolean[PeriodAdapter.PERIODS.length];
	private ViewGroup propertiesContainer;
	private View levelsTab;
	/**
	 * 0 shows the properties list and 1 shows the levels tab; addMenuItems picks the menu items
	 * from this value.
	 */
	private int pageMode = 0;
	
	public ObjectInfoFragment() {
		super(2);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_objects, container, false);
	}
	
	/**
	 * Filled by createSymbolRow; the symbol spinner's position p maps to index p-1 here, because
	 * position 0 is the "all symbols" entry.
	 */
	final List<SelectedRecord> selectedRecords = new ArrayList<>();
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		propertiesContainer = view.findViewById(R.id.properties);
		levelsTab = view.findViewById(R.id.tab_levels);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Bundle args = getArguments();
		// Arguments may be missing, and then objectName stays null and the screen closes below.
		objectName = args!=null? args.getString("EXTRA_OBJECT_NAME", null) : null;
		if(objectName!=null  &&  !objectName.isEmpty()) {
			Terminal terminal = Terminal.getInstance();
			if(terminal!=null) {
				// the object is loaded from the terminal only once per edit session
				if(!args.getBoolean("EXTRA_OBJECT_MODIFIED", false)) {
					// The flag is written into the same arguments Bundle, so a later onStart on
					// this instance keeps the edited objectInfo instead of reloading it from the
					// terminal.
					objectInfo = terminal.objectInfoGet(objectName);
					args.putBoolean("EXTRA_OBJECT_MODIFIED", true);
				}
				terminal.subscribe((short) 7000, objectListener);
			}
		}
		// Also reached when the flag is already set but this instance has no objectInfo, since
		// nothing is loaded in that case.
		if(objectInfo==null) {
			handleBack();
			return;
		}
		
		// All flags are cleared first so that each onStart derives them only from
		// objectInfo.periods.
		for(int i=0; i<selectedPeriods.length; i++) {
			selectedPeriods[i] = false;
		}
    	// Each stored period is matched by value against PERIODS, and a stored period with no
    	// match sets no flag. For example, a stored period equal to PERIODS[3] sets
    	// selectedPeriods[3].
    	if(objectInfo.periods!=null  &&  objectInfo.periods.length>0) {
	    	for(int i=0; i<objectInfo.periods.length; i++) {
				for(int j=0; j<PeriodAdapter.PERIODS.length; j++) {
	    			if(PeriodAdapter.PERIODS[j] == objectInfo.periods[i]) {
			    		if(i < selectedPeriods.length) {
			    			selectedPeriods[j] = true;
			    		}
	    			}
	    		}
	    	}
    	} else {
    		// A null or empty period list counts as every period, so all flags are set.
    		for(int i=0; i<selectedPeriods.length; i++) {
    			selectedPeriods[i] = true;
    		}
    	}
		
		rebuildProperties();
		
		setTitle(objectName);
		updateMainActivity();
		// getActivity() can be null when detached; the NullPointerException is swallowed. Pan mode
		// is used while editing and is set back to resize mode in onStop.
		try {
 			Window window = getActivity().getWindow();
 			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		} catch(NullPointerException e) {}
		refreshOptionsMenu();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		try {
 			Window window = getActivity().getWindow();
 			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} catch(NullPointerException e) {}
		TerminalPublisher publisher = Terminal.getInstance();
		if(publisher!=null) {
			// Unsubscribing with the same event code and listener instance pairs with the
			// subscribe call in onStart.
			publisher.unsubscribe((short) 7000, objectListener);
		}
	}
	
	/**
	 * Saving is allowed when the terminal and the object exist and either the edited name passes
	 * the terminal's name check or it still equals the name the object was loaded under. So an
	 * unchanged name is accepted even when the check rejects it.
	 */
	private boolean canSave() {
		TerminalObject terminal = Terminal.getInstance();
		if(terminal!=null  &&  objectInfo!=null) {
			if(!terminal.objectValidateName(objectInfo.name)) {
				return objectName!=null  &&  objectName.equals(objectInfo.name);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false without changing anything when there is no terminal or no object; otherwise it
	 * returns the result of the terminal update.
	 */
	private boolean saveObject() {
		TerminalObject terminal = Terminal.getInstance();
		if(terminal==null) {
			return false;
		}
		if(objectInfo==null) {
			return false;
		}
		
		// Two passes over the flags, a count and then a fill, build an array of the exact size in
		// PERIODS order. For example, flags [true, false, true] give {PERIODS[0], PERIODS[2]}.
		// With no flag set the array is empty, which onStart later reads as every period.
		int numPeriods = 0;
		for(int i=0; i<selectedPeriods.length; i++) {
			if(selectedPeriods[i]) {
				numPeriods++;
			}
		}
		objectInfo.periods = new int[numPeriods];
		numPeriods = 0;
		for(int i=0; i<selectedPeriods.length; i++) {
			if(selectedPeriods[i]) {
				objectInfo.periods[numPeriods] = PeriodAdapter.PERIODS[i];
				numPeriods++;
			}
		}
		
		// Passes the name the object was loaded under together with the edited info, whose name
		// may have changed.
		if(!terminal.updateObject(objectName, objectInfo)) {
			return false;
		}
		
		return true;
	}

	@Override
	public void onFragmentShown() {
		// The screen always opens on the properties page.
		showPage(0);
	}

	/**
	 * Receives the chosen color from the shared dialog, stores it in objectInfo, updates the
	 * preview line of the row that opened the dialog and closes the dialog.
	 */
	private class ColorPickListener implements ColorsPallet.OnColorSelectedListener {
		ColorPickerDialog dialog;
		LineStyleView lineView;
		
		public ColorPickListener(ColorPickerDialog dialog, LineStyleView lineView) {
			this.dialog = dialog;
			this.lineView = lineView;
		}
		
		@Override
		public void onColorSelected(int color) {
			objectInfo.color = color;
			lineView.setColor(color);
			dialog.dismiss();
		}
	}

	/**
	 * Holds four width choices; adapter position p stands for width p+1, which createStyleRow
	 * relies on.
	 */
	public static HintAdapter createWidthAdapter(Context context) {
		HintAdapter adapter = new HintAdapter<String>(context, R.layout.record_param_spinner,
				R.id.param_title);
		adapter.setDropDownViewResource(R.layout.record_param_spinner_dropdown);
		adapter.add(context.getString(R.string.pixel_1));
		adapter.add(context.getString(R.string.pixel_2));
		adapter.add(context.getString(R.string.pixel_3));
		adapter.add(context.getString(R.string.pixel_4));
		
		return adapter;
	}
	
	/**
	 * Group indices match createGroupHeader and createPropertyView: 0 is the parameters, 1 is the
	 * view (symbol and time frames), 2 is the style and 3 is the levels.
	 */
	private int getRowCount(int groupPosition) {
		switch(groupPosition) {
		case 0:
			// name row plus one row per object parameter
			if(objectInfo!=null  &&  objectInfo.binaryParams!=null) {
				return objectInfo.binaryParams.getParamCount() +1;
			}
			return 1;
		case 1:
			return 2;
		case 2:
			return 1;
		case 3:
			return 1;
		}
		return 0;
	}
	
	protected View createStyleRow(LayoutInflater inflater, ViewGroup parent) {
		if(inflater==null  ||  objectInfo==null) {
			return null;
		}
		View view = inflater.inflate(R.layout.param_line, parent, false);
		final LineStyleView lineStyle = view.findViewById(R.id.param_line);
		lineStyle.setColor(objectInfo.color);
		lineStyle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The single colorDialog field is reused, so each click rebinds its listener to
				// this row's preview line.
				colorDialog.setColor(objectInfo.color);
				colorDialog.show(getFragmentManager(), "");
				colorDialog.setOnColorSelectedListener(new ColorPickListener(colorDialog, lineStyle));
			}
		});
		final Spinner spinner = view.findViewById(R.id.param_value);
		final HintAdapter widthAdapter = createWidthAdapter(getActivity());
		widthAdapter.setHintResource(R.string.objects_style);
		spinner.setAdapter(widthAdapter);
		// A width outside 1 to the adapter size (4) is reset to 1, so setSelection(width - 1) gets
		// a valid position; for example, width 0 becomes 1 and position 0.
		if(objectInfo.width<1  ||  objectInfo.width>widthAdapter.getCount()) {
			objectInfo.width = 1;
		}
		spinner.setSelection(objectInfo.width - 1);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long index) {
				// The selected position converts back to a width, so position 2 stores width 3.
				objectInfo.width = position + 1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				objectInfo.width = 1;
			}
		});
		return view;
	}
	
	protected View createSymbolRow(LayoutInflater inflater, ViewGroup parent) {
		final TerminalSelected symbols = Terminal.getInstance();
		Context context = getActivity();
		if(inflater==null  ||  objectInfo==null  ||  symbols==null  ||  context==null) {
			return null;
		}
		
		// The list is cleared and refilled so that spinner positions line up with the terminal's
		// current selection.
		selectedRecords.clear();
		symbols.selectedGet(selectedRecords);
		
		View view = inflater.inflate(R.layout.param_spinner, parent, false);
		final Spinner spinner = view.findViewById(R.id.param_value);
		HintAdapter adapter = new MetaTraderSpinner.HintAdapter<String>(context,
				R.layout.record_param_spinner, R.id.param_title);
		adapter.setDropDownViewResource(R.layout.record_param_spinner_dropdown);
		adapter.clear();
		adapter.add(context.getString(R.string.all_symbols));
		for(int i=0; i<selectedRecords.size(); i++) {
			SelectedRecord record = selectedRecords.get(i);
			if(record!=null  &&  record.symbol!=null) {
				adapter.add(record.symbol);
			}
		}
		adapter.setHintResource(R.string.objects_symbol);
		spinner.setAdapter(adapter);
		spinner.setSelection(0);
		// position 0 is "all symbols", so records are shifted by one
		for(int i=0; i<selectedRecords.size(); i++) {
			SelectedRecord record = selectedRecords.get(i);
			// If the object's symbol is not in the list, the spinner stays on position 0. If it
			// appears more than once, the last match wins. For example, with records [A, B] and
			// object symbol B, the selection is 2.
			if(record!=null  &&  record.symbol!=null  &&  record.symbol.equals(objectInfo.symbol)) {
				spinner.setSelection(i + 1);
			}
		}
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The symbol is cleared first, so position 0 and any out-of-range position both
				// mean no specific symbol.
				objectInfo.symbol = null;
				if(position<=0) {
					return;
				}
				int index = position - 1;
				if(index<selectedRecords.size()) {
					SelectedRecord record = selectedRecords.get(index);
					if(record!=null  &&  record.symbol!=null) {
						objectInfo.symbol = record.symbol;
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				objectInfo.symbol = null;
			}
		});
		return view;
	}
	
	/**
	 * Returns null when detached, or for a row that has no view, and rebuildProperties skips such
	 * rows.
	 */
	public View createPropertyView(int groupPosition, int rowInGroup, ViewGroup parent) {
		Context context = getActivity();
		if(context==null) {
			return null;
		}
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = null;
		
		switch(groupPosition) {
		case 0:
			if(rowInGroup == 0) {
				view = inflater.inflate(R.layout.param_text, parent, false);
				TextView textView = view.findViewById(R.id.param_title);
				textView.setText(R.string.objects_name);
				EditText hintText = view.findViewById(R.id.param_value);
				hintText.setText(objectInfo.name);
				hintText.setInputType(InputType.TYPE_CLASS_TEXT);
				// The name field is limited to 63 characters.
				hintText.setFilters(new InputFilter[] {
						new InputFilter.LengthFilter(63)
				});
				hintText.addTextChangedListener(this);
			} else {
				// Row 0 is the name, so rows 1 to n map to parameter indices 0 to n-1.
				rowInGroup--;
				if(objectInfo.binaryParams!=null  &&  rowInGroup < objectInfo.binaryParams.getParamCount()) {
					view = objectInfo.binaryParams.createParamView(inflater, parent, rowInGroup);
				}
			}
			break;
		case 1:
			switch(rowInGroup) {
			case 0:
				view = createSymbolRow(inflater, parent);
				break;
			case 1:
				view = inflater.inflate(R.layout.record_levels_button, parent, false);
				TextView textView = view.findViewById(R.id.param_title);
				if(textView!=null) {
					textView.setText(R.string.time_frames);
				}
	    		textView = view.findViewById(R.id.hint);
	    		if(textView!=null  &&  selectedPeriods!=null) {
	    			StringBuilder text = new StringBuilder();
	    			int selectedCount = 0;
	    			for(int i=0; i<selectedPeriods.length; i++) {
	    				if(selectedPeriods[i]) {
	    					selectedCount++;
	    				}
	    			}
	    			// When every period is selected the text stays empty and the hint shows "all".
	    			// The same happens when none is selected, which matches how onStart reads an
	    			// empty period list. Otherwise the hint lists the formatted selected periods,
	    			// separated by commas.
	    			if(selectedCount != PeriodAdapter.PERIODS.length) {
						boolean addSeparator = false;
		    			for(int i=0; i<selectedPeriods.length; i++) {
		    				if(selectedPeriods[i]) {
								if(addSeparator) {
									text.append(", ");
								} else {
									addSeparator = true;
								}
		    					text.append(ValueFormatter.formatPeriod(PeriodAdapter.PERIODS[i]));
		    				}
		    			}
					}
	    			if(text.length() == 0) {
						textView.setText(R.string.all);
					} else {
						textView.setText(text.toString());
					}
	    		}
	    		view.setOnClickListener(periodsClickListener);
				break;
			}
			break;
		case 2:
			view = createStyleRow(inflater, parent);
			break;
		case 3:
			view = inflater.inflate(R.layout.record_levels_button, parent, false);
			TextView hintText = view.findViewById(R.id.hint);
			// The hint lists the value of each non-null level, separated by commas, in list order.
			if(hintText!=null  &&  objectInfo.levels!=null) {
				StringBuilder hint = new StringBuilder();
				for(int i=0; i<objectInfo.levels.size(); i++) {
					Level level = objectInfo.levels.get(i);
					if(level!=null) {
						if(hint.length()>0) {
							hint.append(", ");
						}
						hint.append(level.level);
					}
				}
				hintText.setText(hint.toString());
			}
			// The levels row has no inline editor; a tap opens the separate levels screen.
			view.setOnClickListener(levelsClickListener);
			break;
		}

		return view;
	}
	
	public View createGroupHeader(int groupPosition, ViewGroup parent) {
		Context context = getActivity();
		if(context==null) {
			return null;
		}
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.record_indicators_group, parent, false);
		TextView textView = view.findViewById(R.id.caption);
		if(textView!=null) {
			String name = "";
			switch(groupPosition) {
			case 0:
				name = context.getString(R.string.params);
				break;
			case 1:
				name = context.getString(R.string.view);
				break;
			case 2:
				name = context.getString(R.string.style);
				break;
			case 3:
				name = context.getString(R.string.objects_level);
				break;
			}
			// An unknown group index gives an empty caption.
			textView.setText(name.toUpperCase());
		}
		return view;
	}
	
	private void rebuildProperties() {
		if(propertiesContainer==null  ||  objectInfo==null) {
			return;
		}
		// All rows are dropped and recreated from objectInfo. This happens in onStart and after
		// the period dialog's OK, so hints always reflect the current state.
		propertiesContainer.removeAllViews();
		
		// the levels group is shown only for level based objects
		int numGroups = 3;
		if(objectInfo!=null  &&  objectInfo.isLevelBased()) numGroups++;
		
		for(int i=0; i<numGroups; i++) {
			View view = createGroupHeader(i, propertiesContainer);
			if(view!=null) {
				propertiesContainer.addView(view, new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			int numItems = getRowCount(i);
			for(int j=0; j<numItems; j++) {
				View v = createPropertyView(i, j, propertiesContainer);
				if(v!=null) {
					propertiesContainer.addView(v, new LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
			}
		}
	}
	
	private void showPage(int pageMode) {
		this.pageMode = pageMode;
		if(propertiesContainer==null) {
			return;
		}
		// Any other page value changes no visibility but still refreshes the menu.
		if(pageMode == 1  ) {
	    	propertiesContainer.setVisibility(View.GONE);
	    	levelsTab.setVisibility(View.VISIBLE);
		} else if(pageMode == 0) {
	    	propertiesContainer.setVisibility(View.VISIBLE);
	    	levelsTab.setVisibility(View.GONE);
		}
		refreshOptionsMenu();
	}
	
	@Override
	public void addMenuItems(Menu menu, MenuInflater inflater) {
		// Both pages gate their action on canSave; only the levels page adds the base class's
		// items.
		if(pageMode == 0) {
			MenuItem item = menu.add(Menu.NONE, R.id.menu_done, Menu.NONE,
					R.string.button_done);
			if(item!=null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				item.setEnabled(canSave());
			}
		} else if(pageMode == 1) {
			MenuItem item = menu.add(Menu.NONE, R.id.menu_add_level, Menu.NONE,
					R.string.button_done);
			if(item!=null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				item.setIcon(R.drawable.ic_menu_add);
				item.setEnabled(canSave());
				
				super.addMenuItems(menu, inflater);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_done:
			// When saving is not allowed or the terminal rejects the update, the screen stays open
			// so the edits are not lost.
			if(!canSave()) return true;
			if(!saveObject()) return true;
			handleBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void deleteSelectedItems() {
	}

	@Override
	protected boolean areAllItemsSelected() {
		return false;
	}

	private TerminalEventListener objectListener = new TerminalEventListener() {
		@Override
		public void onEvent(int event, int param, Object data) {
			// Any event whose data equals the edited name drops the local object and leaves the
			// screen.
			if(data!=null  &&  data.equals(objectName)) {
				objectInfo = null;
				handleBack();
			}
		}
	};
	
	private View.OnClickListener levelsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The levels screen gets the same arguments Bundle, with the loaded flag already set,
			// and receives this fragment's objectInfo reference.
			openScreenWithArgs(MainScreen.OBJECT_LEVELS, getArguments());
			ObjectLevelsFragment levelsFragment = (ObjectLevelsFragment)MainScreen.OBJECT_LEVELS.getFragment(false);
			if(levelsFragment!=null) {
				levelsFragment.setObjectInfo(objectInfo);
			}
		}
	};
	
	private View.OnClickListener periodsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
    		// Dialog items are built in PERIODS order, so the dialog's "which" index addresses
    		// selectedPeriods directly.
    		CharSequence[] items = new CharSequence[PeriodAdapter.PERIODS.length];
    		for(int i=0; i<items.length; i++) {
    			items[i] = ValueFormatter.formatPeriod(PeriodAdapter.PERIODS[i]);
    		}
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		builder.setTitle(R.string.time_frames_title)
    		.setMultiChoiceItems(items, selectedPeriods, new DialogInterface.OnMultiChoiceClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
    				if(which < selectedPeriods.length) {
    					selectedPeriods[which] = isChecked;
    				}
    			}
    		})
    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					rebuildProperties();
				}
			})
    		;
    		
    		Dialog dialog = builder.create();
    		if(dialog!=null) {
    			dialog.show();
    		}
		}
	};

	@Override
	public void afterTextChanged(Editable s) {
		if(s!=null) {
			// Every keystroke renames the object in memory, and refreshing the menu re-runs
			// canSave, so Done follows the name's validity.
			objectInfo.name = s.toString();
		}
		refreshOptionsMenu();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * A single picker instance is shared by every style row of this fragment.
	 */
	private final ColorPickerDialog colorDialog = new ColorPickerDialog();

}
