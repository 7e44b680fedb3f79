package ua.lormelor.androidtv.plans;

import android.view.View;
import android.widget.TextView;

import butterknife.R;
import butterknife.Unbinder;

import n0.a_2;

public class PlanChannelsListAdapter$SectionViewHolder_ViewBinding implements Unbinder {

  public PlanChannelsListAdapter$SectionViewHolder_ViewBinding(PlanChannelsListAdapter.SectionViewHolder target, View source) {
    // title must be a TextView, while content_container is taken as a plain View because only its
    // visibility changes.
    target.title = a_2.c(source, R.id.title, "field 'title'", TextView.class);
    target.content = a_2.b(source, ua.lormelor.androidtv.old.R.id.content_container, "field 'content'");
  }

  @Override
  public void unbind() {
  }
}
