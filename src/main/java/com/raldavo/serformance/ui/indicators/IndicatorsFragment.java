/*
 * Shows the terminal's available indicators as an expandable list grouped by type, and adds an
 * indicator to a chart window when one is tapped. The nested adapter sorts the indicators it is
 * given into four fixed groups by each indicator's group index. onViewCreated fetches the
 * indicators from the terminal, builds the adapter, expands every group and registers this
 * fragment as the click listener. A child click reads the target window from the fragment's
 * "window" argument and passes it with the tapped indicator to addIndicator, which asks the
 * terminal to create it and either opens the parameters screen or shows a limit message.
 */
package com.raldavo.serformance.ui.indicators;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.TerminalHistory;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.types.IndicatorDescription;
import com.raldavo.serformance.ui.common.BaseFragment;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;

public class IndicatorsFragment extends BaseFragment implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener {

    public IndicatorsFragment() {
        super(2);
    }

    /**
     * Keeps one list per group in a four-slot array, where slot n holds the indicators whose group
     * field is n; slots for groups with no indicators stay null.
     */
    private static class IndicatorsAdapter extends BaseExpandableListAdapter {

        private final LayoutInflater inflater;
        private final Object[] groups;

        /**
         * A group index of 4 or more throws the RuntimeException, and a negative one fails with an
         * array index error, so every indicator must belong to group 0 to 3.
         */
        public IndicatorsAdapter(Context context, List<IndicatorDescription> indicators) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            groups = new Object[4];
            for (IndicatorDescription indicator : indicators) {
                if (groups.length <= indicator.group) {
                    throw new RuntimeException("Invalid groups count");
                }
                if (groups[indicator.group] == null) {
                    groups[indicator.group] = new ArrayList<IndicatorDescription>();
                }
                //noinspection unchecked
                ((List<IndicatorDescription>) groups[indicator.group]).add(indicator);
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            //noinspection unchecked
            return ((List<IndicatorDescription>) groups[groupPosition]).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids stay distinct only while each group holds fewer than 100 children, as
            // hasStableIds promises; group 1, child 5 gives 105.
            return groupPosition * 100 + childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as is; only its name text is replaced below.
                convertView = inflater.inflate(R.layout.record_indicator, parent, false);
            }
            TextView name = convertView.findViewById(R.id.name);
            if (name != null) {
                name.setText(getChild(groupPosition, childPosition).toString());
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Empty groups were never given a list, so they report zero children rather than
            // failing.
            List<?> children = (List<?>) groups[groupPosition];

            return children != null ? children.size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // The four captions line up with the four group slots; other positions give null,
            // which cannot occur while getGroupCount returns 4.
            switch (groupPosition) {
                case 0:
                    return inflater.getContext().getString(R.string.indicators_group_trend);
                case 1:
                    return inflater.getContext().getString(R.string.indicators_group_oscillators);
                case 2:
                    return inflater.getContext().getString(R.string.indicators_group_volumes);
                case 3:
                    return inflater.getContext().getString(R.string.indicators_group_williams);
            }

            return null;
        }

        @Override
        public int getGroupCount() {
            // Always 4, including groups with no indicators, which show only their caption.
            return groups.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.record_indicators_group, parent, false);
            }
            TextView caption = convertView.findViewById(R.id.caption);
            if (caption != null) {
                caption.setText(getGroup(groupPosition).toString());
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    private IndicatorsAdapter adapter;

    /**
     * Gives window 0 when the fragment has no arguments or no "window" entry.
     */
    private int getWindowArgument() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return 0;
        }

        return arguments.getInt("window", 0);
    }

    /**
     * Returns true only when the terminal accepted the indicator, result code 0, and the
     * parameters screen was opened; every other path returns false.
     */
    public boolean addIndicator(int anChartWindowIndex, IndicatorDescription indicatorDescription) {
        TerminalHistory terminal = Terminal.getInstance();
        if (terminal == null) {
            return false;
        }

        int resId = terminal.historyIndicatorCreate(anChartWindowIndex, indicatorDescription.name);
        switch (resId) {
            // The parameters screen receives the indicator name and the window under the key
            // "window.ini".
            case 0: {
                Bundle params = new Bundle();
                params.putString("name", indicatorDescription.name);
                params.putInt("window.ini", anChartWindowIndex);
                openScreenWithArgs(MainScreen.INDICATOR_PARAMS, params);
                return true;
            }
            // Code 2 reports the per-window indicator limit and code 3 the window limit, each
            // shown as a long toast.
            case 2:
            case 3: {
                try {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return false;
                    }

                    String message;
                    if (resId == 2) {
                        int count;
                        // Window 0 is reported with a limit of 31 and any other window with 32,
                        // formatted into the limit string.
                        if (anChartWindowIndex == 0) {
                            count = 31;
                        } else {
                            count = 32;
                        }
                        message = String.format(activity.getString(R.string.indicator_add_limit), count);
                    } else {
                        message = String.format(activity.getString(R.string.windows_add_limit), 16);
                    }
                    if (message == null) {
                        return false;
                    }
                    Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                } catch (IllegalFormatException e) {
                } catch (NullPointerException e) {
                }
                return false;
            }
        }

        // Any result code other than 0, 2 or 3 ends here with a short toast.
        Toast.makeText(getActivity(), "Not supported", Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On API levels 11 to 13 the layout is inflated through a Holo Light themed context; other
        // versions use the inflater unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ContextThemeWrapper wrapper = new ContextThemeWrapper(inflater.getContext(), android.R.style.Theme_Holo_Light);
            inflater = (LayoutInflater) wrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        return inflater.inflate(R.layout.fragment_indicators_list, container, false);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The adapter is set in onViewCreated together with this listener, so it is present
        // whenever a child click arrives.
        IndicatorDescription indicatorDescription = (IndicatorDescription) adapter.getChild(groupPosition, childPosition);

        return addIndicator(getWindowArgument(), indicatorDescription);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning true marks the click as handled, so the list's own expand-and-collapse toggle
        // never runs and a group can only be expanded, never collapsed.
        if (parent != null) {
            parent.expandGroup(groupPosition);
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        setTitleResource(R.string.indicators);
        updateMainActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a terminal, or when it yields no indicators, the list keeps no adapter and no
        // click listeners are registered.
        TerminalHistory terminal = Terminal.getInstance();
        if (terminal == null) return;

        List<IndicatorDescription> list = new ArrayList<>();
        if (terminal.historyIndicatorsGet(list) && list.size() != 0) {
            ExpandableListView expandableListView = view.findViewById(R.id.list);
            if (expandableListView != null) {
                expandableListView.setAdapter(adapter = new IndicatorsAdapter(view.getContext(), list));
                // Every group starts expanded, including the empty ones.
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    expandableListView.expandGroup(i);
                }
                expandableListView.setOnChildClickListener(this);
                expandableListView.setOnGroupClickListener(this);
            }
        }
    }
}
