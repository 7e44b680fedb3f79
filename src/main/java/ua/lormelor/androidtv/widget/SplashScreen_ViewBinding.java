/*
 * Fills each SplashScreen view field with the child view of the inflated layout that has the
 * matching id; ButterKnife.bind in SplashScreen reaches this class by its name.
 */
package ua.lormelor.androidtv.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import ua.lormelor.androidtv.old.R;

public class SplashScreen_ViewBinding implements Unbinder {
  public SplashScreen_ViewBinding(SplashScreen target, View source) {
    // Each lookup is required, so a layout lacking any of these ids fails binding instead of
    // leaving a field null. The AsType variants also check that the view has the expected class.
    target.mRootView = Utils.findRequiredView(source, R.id.splash_root, "field 'mRootView'");
    target.poweredByDarkLogo = Utils.findRequiredView(source, R.id.logo_powered_dark, "field 'poweredByDarkLogo'");
    target.poweredByWhiteLogo = Utils.findRequiredView(source, R.id.logo_powered_white, "field 'poweredByWhiteLogo'");
    target.ispLogo = Utils.findRequiredViewAsType(source, R.id.logo_isp, "field 'ispLogo'", ImageView.class);
    target.defaultLogo = Utils.findRequiredViewAsType(source, R.id.logo_lormelor, "field 'defaultLogo'", ImageView.class);
    target.splashMsgView = Utils.findRequiredView(source, R.id.msg, "field 'splashMsgView'");
    target.splashPattern = Utils.findRequiredView(source, R.id.splash_pattern, "field 'splashPattern'");
    target.splashMsgTextView = Utils.findRequiredViewAsType(source, R.id.msg_text, "field 'splashMsgTextView'", TextView.class);
  }

  public void unbind() {
  }
}
