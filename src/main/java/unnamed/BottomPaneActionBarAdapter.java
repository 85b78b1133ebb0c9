package unnamed;

import android.app.Fragment;
import android.view.View;

import com.raldavo.serformance.R;

/**
 * Title and menu of a tablet screen in the bottom pane, drawn into the pane's header.
 */
public class BottomPaneActionBarAdapter extends DialogActionBarAdapter
{
  public BottomPaneActionBarAdapter(Fragment fragment)
  {
    super(fragment);
  }

  @Override
  protected View getBarView()
  {
    return findActivityView(R.id.bottom_header);
  }
}
