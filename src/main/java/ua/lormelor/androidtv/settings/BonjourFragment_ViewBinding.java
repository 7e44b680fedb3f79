package ua.lormelor.androidtv.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ua.lormelor.androidtv.old.R;

public class BonjourFragment_ViewBinding implements Unbinder {

    public BonjourFragment_ViewBinding(BonjourFragment o, View v) {
        o.instructionsView = Utils.findRequiredView(v, R.id.instructions, "field 'instructionsView'");
        o.accountView = Utils.findRequiredView(v, R.id.account, "field 'accountView'");
        o.accountName = Utils.findRequiredViewAsType(v, R.id.account_name, "field 'accountName'", TextView.class);
        o.avatarImage = Utils.findRequiredViewAsType(v, R.id.avatar, "field 'avatarImage'", ImageView.class);
    }

    @Override
    public void unbind() {
    }

}
