/*
 * Builds a read-only about screen as a guided-step list. The title comes from a string resource.
 * The actions are four info-only rows: the installed app's version and build number read from the
 * package manager, a website, a social page and a support email address. No row can be selected,
 * so the fragment handles no clicks.
 */
package ua.lormelor.androidtv.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.leanback.widget.GuidedAction;

import java.util.List;

import ua.lormelor.androidtv.old.R;

public class AboutFragment extends SetupFragment {

    @Override
    protected String getTitleText() {
        return getString(R.string.menu_item_about);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        try {
            // Looks up this app's own package with flags 0, which is enough for the basic fields
            // such as versionName and versionCode.
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = info.versionName;
            int build = info.versionCode;

            // The description is the version followed by the build in parentheses, so versionName
            // 2.1 with versionCode 57 gives "2.1 (57)".
            actions.add(new GuidedAction.Builder(getActivity())
                    .title(getResources().getString(R.string.about_version) + " " + getString(R.string.app_name))
                    .description(version + " (" + build + ")")
                    .multilineDescription(true)
                    .infoOnly(true)
                    .id(1011)
                    .build());

        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version row is left out and the other three rows are still
            // added.
            e.printStackTrace();
        }

        actions.add(new GuidedAction.Builder(getActivity())
                .title(getResources().getString(R.string.website_link_title))
                .description("streaming.example")
                .multilineDescription(true)
                .infoOnly(true)
                .id(1012)
                .build());

        actions.add(new GuidedAction.Builder(getActivity())
                .title(getResources().getString(R.string.facebook_page_link_title))
                .description("facebook.com/examplepage")
                .multilineDescription(true)
                .infoOnly(true)
                .id(1013)
                .build());

        actions.add(new GuidedAction.Builder(getActivity())
                .title(getResources().getString(R.string.email_support))
                .description(getResources().getString(R.string.support_email_address))
                .multilineDescription(true)
                .infoOnly(true)
                .id(1014)
                .build());

    }

}
