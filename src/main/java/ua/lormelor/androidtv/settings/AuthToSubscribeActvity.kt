/*
 * Hosts AuthToSubscribeFragment as the root guided step in the activity's content view, and does
 * nothing else.
 */
package ua.lormelor.androidtv.settings

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import logging.DebugLog

internal class AuthToSubscribeActvity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugLog.log("onCreate")
        GuidedStepSupportFragment.addAsRoot(this, AuthToSubscribeFragment(), android.R.id.content)
    }

}
