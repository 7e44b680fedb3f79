package ua.lormelor.androidtv.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import n0.a_2;

import ua.lormelor.androidtv.old.R;

public class SplashScreen_ViewBinding implements Unbinder {
  public SplashScreen_ViewBinding(SplashScreen target, View source) {
    target.mRootView = a_2.b(source, R.id.splash_root, "field 'mRootView'");
    target.poweredByDarkLogo = a_2.b(source, R.id.logo_powered_dark, "field 'poweredByDarkLogo'");
    target.poweredByWhiteLogo = a_2.b(source, R.id.logo_powered_white, "field 'poweredByWhiteLogo'");
    target.ispLogo = a_2.c(source, R.id.logo_isp, "field 'ispLogo'", ImageView.class);
    target.defaultLogo = a_2.c(source, R.id.logo_lormelor, "field 'defaultLogo'", ImageView.class);
    target.splashMsgView = a_2.b(source, R.id.msg, "field 'splashMsgView'");
    target.splashPattern = a_2.b(source, R.id.splash_pattern, "field 'splashPattern'");
    target.splashMsgTextView = a_2.c(source, R.id.msg_text, "field 'splashMsgTextView'", TextView.class);
  }

  /**
   * Leaves all bound fields set.
   */
  public void unbind() {
  }
}
