/*
 * Lists object types in six fixed groups and opens the chart for the type the user taps. The
 * propertyGroups table supplies both the grouping and the ids: each child's value is the object
 * type handed to the terminal and also its list id, and a group's caption comes from its first
 * member. In onViewCreated the expandable list receives the adapter, every group is expanded and
 * this fragment becomes the click listener; a child click then runs openChart, which selects the
 * type on the Terminal singleton before switching screens.
 */
package com.raldavo.serformance.ui.objects;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.types.ObjectInfo;
import com.raldavo.serformance.ui.charts.ChartsFragment;
import com.raldavo.serformance.ui.common.BaseFragment;

public class ObjectAddFragment extends BaseFragment
        implements ExpandableListView.OnChildClickListener,
            ExpandableListView.OnGroupClickListener
{
    public ObjectAddFragment()
    {
        super(2);
    }

    /**
     * Object type ids in display order, one inner array per group; each of 0 to 23 appears exactly
     * once, which keeps the child ids unique.
     */
    public static final Integer[][] propertyGroups =
    {
        {
            0, 1, 2,
            3, 4,
            5
        },
        {
            6, 7,
            8, 9,
        },
        {
            10, 11,
            12
        },
        {
            13, 14,
            15, 16,
            17, 18
        },
        {
            19, 20,
        },
        {
            21, 22,
            23,
        }
    };

    /**
     * Selects objectType on the terminal, sets the history chart cursor mode to 1000 and opens the
     * chart screen; a rejected selection throws IllegalStateException. On tablets it first goes
     * back from this screen, then opens the chart and asks the chart fragment to refresh its
     * current-object icon.
     */
    private void openChart(int objectType)
    {
        final Terminal channel = Terminal.getInstance();

        if (channel == null)
            return;

        if (channel.objectSelect(objectType) != true)
            throw new IllegalStateException("Illegal type of object: " + objectType);

        channel.historyChartCursorMode(1000);

        if (DisplayUtils.isTablet())
        {
            handleBack();
            openScreen(MainScreen.CHART);

            // getFragment(false) is cast and used without a null check, so the chart fragment has
            // to exist by this point.
            final ChartsFragment chartFragment = (ChartsFragment) MainScreen.CHART.getFragment(false);
            chartFragment.updateCurrentObjectIcon();
        }
        else
            openScreen(MainScreen.CHART);
    }

    final BaseExpandableListAdapter groupAdapter =
            new BaseExpandableListAdapter()
    {
        @Override
        public Object getChild(
                final int groupPosition,
                final int childPosition)
        {
            // Out-of-range positions return null instead of throwing, and the callers below treat
            // null as no object.
            try
            {
                return propertyGroups[groupPosition][childPosition];
            }
            catch (NullPointerException | ArrayIndexOutOfBoundsException ignored)
            {
                return null;
            }
        }

        @Override
        public long getChildId(
                final int groupPosition,
                final int childPosition)
        {
            return propertyGroups[groupPosition][childPosition];
        }

        @Override
        public View getChildView(
                final int groupPosition,
                final int childPosition,
                final boolean isLastChild,
                final View convertView,
                final ViewGroup parent)
        {
            // Reuses the recycled row or inflates a record_object row through the activity's
            // inflater, which needs the fragment to be attached.
            final View result = (convertView == null) ? ((LayoutInflater)getActivity().
                    getSystemService( Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.record_object, parent, false) : convertView;

            final Integer objectId = (Integer)getChild(groupPosition, childPosition);
            if (objectId == null)
                return result;

            final TextView name = result.findViewById(R.id.name);
            if (name != null)
                name.setText(ObjectInfo.getObjectName(getActivity(), objectId));

            final ImageView icon = result.findViewById(R.id.obj_icon);
            if (icon != null)
            {
                final int id = ObjectInfo.getIconRes(objectId);
                if (id != -1)
                    icon.setImageResource(id);
            }

            // The description area is hidden for every row in this list.
            final View descriptionArea = result.findViewById(R.id.description);
            if (descriptionArea != null)
                descriptionArea.setVisibility(View.GONE);

            return result;
        }

        @Override
        public int getChildrenCount(final int groupPosition)
        {
            try
            {
                // Unknown group positions report zero children.
                return propertyGroups[groupPosition].length;
            }
            catch (ArrayIndexOutOfBoundsException ignored)
            {
                return 0;
            }
        }

        @Override
        public Object getGroup(final int groupPosition)
        {
            // A group has no name entry of its own; it is named from its first member through
            // ObjectInfo.getGroupName, and a group without a first child gets no caption.
            final Integer objectId =
                    (Integer)getChild(groupPosition, 0);

            return (objectId == null) ? null:
                    ObjectInfo.getGroupName(
                            ObjectAddFragment.this.getActivity(), objectId);
        }

        @Override
        public int getGroupCount()
        {
            return propertyGroups.length;
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                    View convertView, ViewGroup parent)
        {
            final View result = (convertView == null) ? ((LayoutInflater)getActivity().
                    getSystemService( Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.record_indicators_group, parent, false) : convertView;

            final TextView caption = result.findViewById(R.id.caption);

            if (caption != null)
            {
                final Object group = getGroup(groupPosition);

                // The caption is uppercased using the default locale.
                if (group != null)
                    caption.setText(group.toString().toUpperCase());
            }

            return result;
        }

        @Override
        public boolean hasStableIds()
        {
            // Ids stay stable because child ids are the object ids themselves and group ids are
            // positions in a fixed table.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
             ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(
                R.layout.fragment_objects_list,
                container, false);
    }

    public @Override boolean onChildClick(
            final ExpandableListView parent,
            final View view, final int groupPosition,
            final int childPosition, final long id)
    {
        final Integer objectId =
                (Integer)groupAdapter.getChild(groupPosition, childPosition);

        if (objectId != null)
            openChart(objectId);

        // Consumes the click even when no object id was found.
        return true;
    }

    public @Override boolean onGroupClick(
            final ExpandableListView parent, final View view,
            final int groupPosition, final long id)
    {
        // Expanding instead of toggling, and returning true, means a tap never collapses a group,
        // so all groups stay open as onViewCreated left them.
        if (parent != null)
            parent.expandGroup(groupPosition);

        return true;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        setTitleResource(R.string.object_add_title);
        updateMainActivity();
    }

    @Override
    public void onViewCreated(
            final View view,
            final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Terminal terminal = Terminal.getInstance();
        // Without a terminal instance the list gets no adapter and stays empty.
        if (terminal == null)
            return;

        final ExpandableListView content =
                (ExpandableListView)view.findViewById(R.id.properties);

        if (content != null)
        {
            content.setAdapter(groupAdapter);

            // Every group starts expanded.
            for (int position = 0; position < propertyGroups.length; ++position)
                content.expandGroup(position);

            content.setOnChildClickListener(this);
            content.setOnGroupClickListener(this);
        }
    }
}
