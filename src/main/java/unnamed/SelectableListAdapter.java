/*
 * reload builds the rows by creating a ChatPlaceholderItem for each category 0 to 5 and keeping
 * only those with a positive size. It runs in the constructor and again before every
 * notifyDataSetChanged, so observers always see fresh data. getView binds each item to a reused or
 * new ChatDialogView, and highlights it when the subclass reports selection mode and the shared
 * selectedIds set holds the item's id.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.raldavo.serformance.R;
import com.raldavo.serformance.ui.chat.controls.ChatDialogView;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Push categories that hold messages, one row each. An item's id is its category; in selection
 * mode the rows whose id is in selectedIds are highlighted. notifyDataSetChanged reloads the list.
 */
public abstract class SelectableListAdapter extends BaseAdapter
{
  private static final int CATEGORY_COUNT = 6;

  private final Context context;
  /**
   * The set is held by reference, so changes the caller makes to it show on the next getView.
   */
  private final HashSet<Long> selectedIds;
  private final ArrayList<ChatPlaceholderItem> items = new ArrayList<ChatPlaceholderItem>();

  public SelectableListAdapter(Context context, HashSet<Long> selectedIds)
  {
    this.context = context;
    this.selectedIds = selectedIds;
    reload();
  }

  protected abstract boolean isSelectionMode();

  private void reload()
  {
    items.clear();
    for (int category = 0; category < CATEGORY_COUNT; category++)
    {
      ChatPlaceholderItem item = ChatPlaceholderItem.create(category);
      if (item.size() > 0)
        items.add(item);
    }
  }

  @Override
  public void notifyDataSetChanged()
  {
    reload();
    super.notifyDataSetChanged();
  }

  @Override
  public int getCount()
  {
    return items.size();
  }

  @Override
  public Object getItem(int position)
  {
    return position >= 0 && position < items.size() ? items.get(position) : null;
  }

  @Override
  public long getItemId(int position)
  {
    // Unlike getItem, this does not check the range and throws for a position outside the list.
    return items.get(position).id;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    ChatDialogView view = convertView instanceof ChatDialogView ? (ChatDialogView) convertView
        : new ChatDialogView(context);
    ChatPlaceholderItem item = items.get(position);
    view.setData(item);
    // The id is widened to long so that it boxes to Long and can equal the set's entries.
    boolean selected = isSelectionMode() && selectedIds.contains((long) item.id);
    // Color 0 is fully transparent, which clears any highlight left on a recycled view.
    view.setBackgroundColor(selected ? context.getResources().getColor(R.color.list_header_selected) : 0);
    return view;
  }
}
