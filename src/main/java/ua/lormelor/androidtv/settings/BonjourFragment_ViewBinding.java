package ua.lormelor.androidtv.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import ua.lormelor.androidtv.old.R;

public class BonjourFragment_ViewBinding implements Unbinder {

    public BonjourFragment_ViewBinding(BonjourFragment o, View v) {
        o.instructionsView = n0.a_2.b(v, R.id.instructions, "field 'instructionsView'");
        o.accountView = n0.a_2.b(v, R.id.account, "field 'accountView'");
        o.accountName = n0.a_2.c(v, R.id.account_name, "field 'accountName'", TextView.class);
        o.avatarImage = n0.a_2.c(v, R.id.avatar, "field 'avatarImage'", ImageView.class);
    }

    @Override
    public void unbind() {
    }

}
