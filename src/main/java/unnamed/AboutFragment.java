package unnamed;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.ui.common.BaseDialogFragment;

/**
 * The about screen: the app's name and version. Like SettingsFragment it is a menu screen on
 * phones and a dialog from the tablet menu footer; the OK button shows only in the dialog.
 */
public class AboutFragment
  extends BaseDialogFragment
  implements View.OnClickListener
{
  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
    case R.id.button_ok:
      dismiss();
      break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_about, container, false);
  }

  @Override
  protected void onDismissRequested()
  {
  }

  @Override
  public void onResume()
  {
    super.onResume();
    setTitleResource(R.string.menu_about);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    clearActivityState();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    final Activity activity = getActivity();
    final TextView version = view.findViewById(R.id.version);
    if (activity != null && version != null)
    {
      CharSequence name = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
      try
      {
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        version.setText(name + "\n" + getString(R.string.about_version, info.versionName, info.versionCode));
      }
      catch (PackageManager.NameNotFoundException e)
      {
        version.setText(name);
      }
    }

    // Title and OK button belong to the dialog form only.
    final int dialogOnly = getDialog() == null ? View.GONE : View.VISIBLE;
    view.findViewById(R.id.back_button).setVisibility(dialogOnly);
    final View button = view.findViewById(R.id.button_ok);
    button.setVisibility(dialogOnly);
    button.setOnClickListener(this);
  }
}
