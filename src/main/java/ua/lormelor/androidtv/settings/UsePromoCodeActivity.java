package ua.lormelor.androidtv.settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

public class UsePromoCodeActivity extends FragmentActivity {

    @Override
    public void onBackPressed() {
        GuidedStepSupportFragment f = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(getSupportFragmentManager());
        if (f instanceof ProgressFragment) {
            return;
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PromoCodeInputFragment f = new PromoCodeInputFragment();
        f.setArguments(getIntent().getExtras());
        GuidedStepSupportFragment.addAsRoot(this, f, android.R.id.content);
    }

}
