/*
 * Sets the holder's title to the TextView with id title and content to the view with id
 * content_container. Utils throws if either is missing or title is not a TextView, and unbind
 * leaves both fields set.
 */
package ua.lormelor.androidtv.plans;

import android.view.View;
import android.widget.TextView;

import ua.lormelor.androidtv.old.R;
import butterknife.Unbinder;

import butterknife.internal.Utils;

public class PlanChannelsListAdapter$SectionViewHolder_ViewBinding implements Unbinder {

  public PlanChannelsListAdapter$SectionViewHolder_ViewBinding(PlanChannelsListAdapter.SectionViewHolder target, View source) {
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.content = Utils.findRequiredView(source, R.id.content_container, "field 'content'");
  }

  @Override
  public void unbind() {
  }
}
