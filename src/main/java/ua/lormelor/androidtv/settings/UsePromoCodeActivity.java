/*
 * Hosts the promo code flow, starting at PromoCodeInputFragment with the intent extras, and
 * ignores back presses while a ProgressFragment step is current.
 */
package ua.lormelor.androidtv.settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

public class UsePromoCodeActivity extends FragmentActivity {

    @Override
    public void onBackPressed() {
        GuidedStepSupportFragment current = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(getSupportFragmentManager());
        // Returning without calling super blocks back only during progress steps; every other step
        // gets the default behaviour.
        if (current instanceof ProgressFragment) {
            return;
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PromoCodeInputFragment fragment = new PromoCodeInputFragment();
        fragment.setArguments(getIntent().getExtras());
        GuidedStepSupportFragment.addAsRoot(this, fragment, android.R.id.content);
    }

}
