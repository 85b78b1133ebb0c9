/*
 * Feeds a list with the Terminal store's filtered servers, one row each with name, company and
 * icon. A cached count is used, and every row except the last gets an indented divider.
 */
package com.raldavo.serformance.ui.accounts;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.types.ServerRecord;
import com.raldavo.terr.Api;

/**
 * Lists the store's filtered servers. The filter runs on another thread, so the count is the one
 * read at the last notifyDataSetChanged, as the list expects; items are read from the store.
 */
public class ServerListAdapter
    extends BaseAdapter
{
    private final Terminal store;
    /**
     * Changes only in the constructor and in notifyDataSetChanged.
     */
    private int count;

    public ServerListAdapter(Terminal store)
    {
        this.store = store;
        // store must not be null; its count is read at once.
        this.count = store.filteredCount();
    }

    @Override
    public void notifyDataSetChanged()
    {
        // The count is refreshed before super notifies, so the list sees the new count when it
        // asks again.
        count = store.filteredCount();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return count;
    }

    @Override
    public Object getItem(int position)
    {
        // Read live from the store, so it can return null for a position the cached count still
        // covers.
        return store.filteredAt(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is only the position, so ids change when the filter changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
            convertView = View.inflate(parent.getContext(), R.layout.record_server, null);
        ServerRecord server = (ServerRecord)getItem(position);
        // A null server returns the view without rebinding, so a reused row keeps its old text.
        if(server == null)
            return convertView;
        TextView text = convertView.findViewById(R.id.server_name);
        if(text != null)
            text.setText(server.name);
        text = convertView.findViewById(R.id.server_title);
        if(text != null)
            text.setText(server.company);
        ImageView icon = convertView.findViewById(R.id.icon);
        Api.setServerIcon(icon, server, false);
        View divider = convertView.findViewById(R.id.divider);
        if(divider != null)
        {
            Resources res = divider.getResources();
            LinearLayout.LayoutParams params;
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)DisplayUtils.dpToPxResources(1, res));
            // The divider is 1 dp tall. For example, with a count of 5, rows 0 to 3 indent it by
            // 56 dp, and row 4 spans the full width.
            if(position + 1 != getCount())
                params.setMargins((int)DisplayUtils.dpToPxResources(56, res), 0, 0, 0);
            divider.setLayoutParams(params);
        }
        return convertView;
    }
}
