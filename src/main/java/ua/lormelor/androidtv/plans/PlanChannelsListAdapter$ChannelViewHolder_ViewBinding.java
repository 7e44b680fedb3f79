/*
 * Finds the channel_icon view as an ImageView in the item view and stores it in the holder's icon
 * field; Utils throws if it is missing or of another type, and unbind clears nothing.
 */
package ua.lormelor.androidtv.plans;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import ua.lormelor.androidtv.old.R;

public class PlanChannelsListAdapter$ChannelViewHolder_ViewBinding implements Unbinder {

  public PlanChannelsListAdapter$ChannelViewHolder_ViewBinding(PlanChannelsListAdapter.ChannelViewHolder target, View source) {
    target.channelIcon = Utils.findRequiredViewAsType(source, R.id.channel_icon, "field 'channelIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
  }
}
