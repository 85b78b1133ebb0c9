package unnamed;

import android.app.Fragment;
import android.view.View;

import com.raldavo.serformance.R;

/**
 * Title and menu of a tablet screen in the right pane, drawn into the pane's header.
 */
public class RightPaneActionBarAdapter extends DialogActionBarAdapter
{
  public RightPaneActionBarAdapter(Fragment fragment)
  {
    super(fragment);
  }

  @Override
  protected View getBarView()
  {
    return findActivityView(R.id.right_header);
  }
}
