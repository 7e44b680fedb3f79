package ua.lormelor.androidtv.settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

public class AboutActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AboutFragment f = new AboutFragment();
        f.setArguments(getIntent().getExtras());
        GuidedStepSupportFragment.addAsRoot(this, f, android.R.id.content);
    }

}
