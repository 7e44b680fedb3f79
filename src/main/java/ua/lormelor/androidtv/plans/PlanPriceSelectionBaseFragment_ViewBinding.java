package ua.lormelor.androidtv.plans;

import android.view.View;
import android.widget.TextView;

import butterknife.R;
import butterknife.Unbinder;

import n0.a_2;

public class PlanPriceSelectionBaseFragment_ViewBinding implements Unbinder {

  public PlanPriceSelectionBaseFragment_ViewBinding(PlanPriceSelectionBaseFragment target, View source) {
    // Every field must be in the layout as a TextView. title is resolved through butterknife's R
    // class and the others through the app's R.
    target.titleTextView = a_2.c(source, R.id.title, "field 'titleTextView'", TextView.class);
    target.subTitle = a_2.c(source, ua.lormelor.androidtv.old.R.id.sub_title, "field 'subTitle'", TextView.class);
    target.featuresTextView = a_2.c(source, ua.lormelor.androidtv.old.R.id.features, "field 'featuresTextView'", TextView.class);
    target.descriptionTextView = a_2.c(source, ua.lormelor.androidtv.old.R.id.description, "field 'descriptionTextView'", TextView.class);
    target.footerTextView = a_2.c(source, ua.lormelor.androidtv.old.R.id.footer, "field 'footerTextView'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
