/*
 * Sets the plans layout and, only on first creation, adds a PlansGridFragment to
 * fragment_container. A recreated activity skips the add, because the fragment manager restores
 * the fragment.
 */
package ua.lormelor.androidtv.plans;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import ua.lormelor.androidtv.old.R;

public class PlansActivity extends FragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Inflate the layout for activity
        setContentView(R.layout.activity_plans);

        // A layout without this container gets no fragment.
        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState != null) {
                return;
            }
            PlansGridFragment plans = new PlansGridFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, plans, null)
                    .commit();
        }
    }
}
