/*
 * Fills the price-selection fragment's five text fields from its guidance view. ButterKnife.bind
 * in the fragment's GuidanceStylist reaches this class.
 */
package ua.lormelor.androidtv.plans;

import android.view.View;
import android.widget.TextView;

import ua.lormelor.androidtv.old.R;
import butterknife.Unbinder;

import butterknife.internal.Utils;

public class PlanPriceSelectionBaseFragment_ViewBinding implements Unbinder {

  public PlanPriceSelectionBaseFragment_ViewBinding(PlanPriceSelectionBaseFragment target, View source) {
    // Every field must be in the layout as a TextView; the ids are the app's R.
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleTextView'", TextView.class);
    // Lookups run in field order, and the first missing or mistyped view throws before the rest
    // are set.
    target.subTitle = Utils.findRequiredViewAsType(source, R.id.sub_title, "field 'subTitle'", TextView.class);
    target.featuresTextView = Utils.findRequiredViewAsType(source, R.id.features, "field 'featuresTextView'", TextView.class);
    target.descriptionTextView = Utils.findRequiredViewAsType(source, R.id.description, "field 'descriptionTextView'", TextView.class);
    target.footerTextView = Utils.findRequiredViewAsType(source, R.id.footer, "field 'footerTextView'", TextView.class);
  }

  /**
   * Leaves the fields pointing at their views.
   */
  @Override
  public void unbind() {
  }
}
