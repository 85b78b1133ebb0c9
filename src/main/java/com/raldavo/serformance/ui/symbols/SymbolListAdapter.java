/*
 * Backs an expandable list of symbol folders, where each group is a SymbolFolder and its records
 * list supplies the child rows. setData swaps in the folders along with the length of the current
 * search text. getChildView then colors the matched part of either the name or the description of
 * each record, chosen by the record's searchMode. Group and child rows are inflated once and then
 * recycled by the list, so each bind rewrites the text before any highlight is applied.
 */
package com.raldavo.serformance.ui.symbols;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.types.SymbolFolder;
import com.raldavo.serformance.types.SymbolRecord;

import java.util.ArrayList;
import java.util.List;

public class SymbolListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<SymbolFolder> groups;

    private int highlightColor;
    /**
     * Length of the active search text. Zero means no search, so rows are shown without
     * highlighting.
     */
    private int searchLength;

    SymbolListAdapter(Context context) {
        this.context = context;
        groups = new ArrayList<>();
        highlightColor = context.getResources().getColor(R.color.text_search_overlap_color);
    }

    /**
     * Colors searchLength characters starting at searchStart. For text "EURUSD" with start 3 and
     * length 3, only "USD" takes the highlight color. The span end must stay within the text
     * length, or setSpan throws.
     */
    private void highlightMatch(TextView view, String text, int searchStart, int searchLength) {
        Spannable spn = Spannable.Factory.getInstance().newSpannable(text);
        spn.setSpan(new ForegroundColorSpan(highlightColor), searchStart, searchStart+searchLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spn);
    }

    // ========= Accessors

    public SymbolFolder getGroupAt(int position) {
        return groups.get(position);
    }

    /**
     * A null list becomes an empty one, so the count and lookup methods never see null. This
     * method only replaces the data and the search length; it does not notify observers.
     */
    public void setData(List<SymbolFolder> data, CharSequence search) {
        groups = (data != null) ? data : new ArrayList<SymbolFolder>();
        searchLength = search == null ? 0 : search.length();
    }

    // =========== Adapter implementation

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).records.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean lastChild, View view, ViewGroup parent) {
        // A recycled view is reused as it is. A new one is inflated without a parent because the
        // list attaches it itself.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.record_symbol, null);
        }

        SymbolRecord record = groups.get(groupPosition).records.get(childPosition);

        TextView nameView = view.findViewById(R.id.symbol_name);
        TextView descView = view.findViewById(R.id.symbol_description);

        // Plain text is set first so that a recycled row drops any span left over from the record
        // it showed before.
        nameView.setText(record.name);
        descView.setText(record.description);

        if (searchLength != 0) {
            switch (record.searchMode) {
                case BY_NAME:
                    // The record's spreadMode is used as the start offset of the match within the
                    // chosen field.
                    highlightMatch(nameView, record.name, record.spreadMode, searchLength);
                    break;
                case BY_DESCRIPTION:
                    highlightMatch(descView, record.description, record.spreadMode, searchLength);
                    break;
            }
        }

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).records.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.record_symbol_group, null);
        }

        TextView groupName = view.findViewById(R.id.group);
        groupName.setText(groups.get(groupPosition).name);

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int i, int i2) {
        return true;
    }
}
