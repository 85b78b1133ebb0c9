package unnamed;

import android.app.Fragment;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldavo.anader.ui.FragmentMenu;
import com.raldavo.serformance.R;

/**
 * Draws a fragment's title, subtitle and menu items into the activity toolbar: the title views
 * main_title and main_subtitle and the item row main_menu. Each item with an icon becomes one cell;
 * clicking it calls the fragment's onOptionsItemSelected. Items without an icon are listed in the
 * popup of one overflow cell.
 */
public class DialogActionBarAdapter extends FragmentMenu implements View.OnClickListener
{
  private final SparseArray<MenuItem> items = new SparseArray<MenuItem>();
  /** Items without an icon, listed in a popup by one overflow cell. */
  private final java.util.List<MenuItem> overflow = new java.util.ArrayList<MenuItem>();

  public DialogActionBarAdapter(Fragment fragment)
  {
    super(fragment, R.drawable.customtitle_icon);
  }

  /**
   * The view that holds the title, subtitle and menu row; null when it is gone.
   */
  protected View getBarView()
  {
    return getActivityToolbar();
  }

  @Override
  public void createOptionsMenu(Menu menu, MenuInflater inflater)
  {
    View bar = getBarView();
    Context context = getHostContext();
    ViewGroup menuLayout = bar == null ? null : (ViewGroup) bar.findViewById(R.id.main_menu);
    if (menuLayout == null || context == null)
      return;

    menuLayout.removeAllViews();
    items.clear();
    overflow.clear();
    for (int i = 0; i < menu.size(); i++)
    {
      MenuItem item = menu.getItem(i);
      if (!item.isVisible())
        continue;
      items.put(item.getItemId(), item);
      if (item.getIcon() == null)
        overflow.add(item);
      else
        addMenuItem(context, menuLayout, item, item.getIcon(), item.getItemId(), this);
    }
    if (!overflow.isEmpty())
      addMenuItem(context, menuLayout, null, context.getDrawable(android.R.drawable.ic_menu_more), R.id.menu_overflow, this);
  }

  @Override
  public void setTitle(String text, int textSize)
  {
    setText(R.id.main_title, text, textSize);
  }

  @Override
  public void setSubtitle(String text, int textSize)
  {
    setText(R.id.main_subtitle, text, textSize);
  }

  @Override
  public void onClick(View view)
  {
    if (view.getId() == R.id.menu_overflow)
    {
      android.widget.PopupMenu popup = new android.widget.PopupMenu(view.getContext(), view);
      for (MenuItem item : overflow)
        popup.getMenu().add(0, item.getItemId(), 0, item.getTitle()).setEnabled(item.isEnabled());
      popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener()
      {
        @Override
        public boolean onMenuItemClick(MenuItem chosen)
        {
          onMenuItemSelected(items.get(chosen.getItemId()));
          return true;
        }
      });
      popup.show();
      return;
    }
    MenuItem item = items.get(view.getId());
    if (item != null)
      onMenuItemSelected(item);
  }

  // An empty text hides its view, so a title without subtitle takes the whole bar height.
  private void setText(int viewId, String text, int textSize)
  {
    View bar = getBarView();
    TextView view = bar == null ? null : (TextView) bar.findViewById(viewId);
    if (view == null)
      return;
    view.setText(text);
    view.setTextSize(textSize);
    view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
  }
}
