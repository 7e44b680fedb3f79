/*
 * Assigns the four views BonjourFragment marks with @BindView by looking each one up by id in the
 * inflated view. A missing view, or a name or avatar view of the wrong type, throws with a message
 * that names the field; unbind clears nothing.
 */
package ua.lormelor.androidtv.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ua.lormelor.androidtv.old.R;

public class BonjourFragment_ViewBinding implements Unbinder {

    public BonjourFragment_ViewBinding(BonjourFragment target, View source) {
        target.instructionsView = Utils.findRequiredView(source, R.id.instructions, "field 'instructionsView'");
        target.accountView = Utils.findRequiredView(source, R.id.account, "field 'accountView'");
        target.accountName = Utils.findRequiredViewAsType(source, R.id.account_name, "field 'accountName'", TextView.class);
        target.avatarImage = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarImage'", ImageView.class);
    }

    @Override
    public void unbind() {
    }

}
