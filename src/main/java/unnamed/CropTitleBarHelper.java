package unnamed;

import android.app.Fragment;
import android.view.View;

import com.raldavo.anader.ui.TitleBar;

/**
 * Title and menu of a screen drawn into the screen's own TitleBar instead of the activity toolbar.
 */
public class CropTitleBarHelper extends DialogActionBarAdapter
{
  private final TitleBar titleBar;

  public CropTitleBarHelper(TitleBar titleBar, Fragment fragment)
  {
    super(fragment);
    this.titleBar = titleBar;
  }

  @Override
  protected View getBarView()
  {
    return titleBar;
  }
}
