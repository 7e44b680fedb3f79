/*
 * Toggles a parental-control PIN kept in default shared preferences under lormelor.parent_pin_key,
 * where an empty string means no PIN is set. onCreate reads that key into pinEnabled and then
 * shows ParentPinFragment. submitPin either stores a new PIN or clears the stored one, then
 * updates pinEnabled and replaces the fragment for the new state. The static helpers read the same
 * preferences without an activity.
 */
package ua.lormelor.androidtv.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import ua.lormelor.androidtv.old.R

class ParentActivity : FragmentActivity() {

    companion object {
        @JvmStatic
        fun consumeAgeFlag(context: Context): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val flag = preferences.getBoolean("lormelor.parent_age_key", true)
            if (flag) preferences.edit().putBoolean("lormelor.parent_age_key", false).apply()
            return flag
        }

        @JvmStatic
        fun getStoredPin(context: Context): String {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("lormelor.parent_pin_key", "") ?: ""
        }
    }

    private lateinit var preferences: SharedPreferences
    private var pinEnabled: Boolean = false

    private fun showPinInvalidToast() {
        Toast.makeText(this, R.string.parent_pin_invalid, Toast.LENGTH_SHORT).show()
    }

    private fun showParentOffToast() {
        Toast.makeText(this, R.string.parent_off_seccuss, Toast.LENGTH_SHORT).show()
    }

    private fun showParentOnToast() {
        Toast.makeText(this, R.string.parent_on_success, Toast.LENGTH_SHORT).show()
    }

    private fun showPinFragment() {
        supportFragmentManager.beginTransaction().replace(android.R.id.content, ParentPinFragment()).commit()
    }

    fun isPinEnabled() = pinEnabled

    fun submitPin(pin: String) {
        val storedPin = preferences.getString("lormelor.parent_pin_key", "") ?: ""

        // With no stored PIN, only a 4-character entry turns protection on. With a PIN stored,
        // entering the same string turns it off. For example, stored "" with pin "12" shows the
        // invalid toast, and stored "1234" with pin "1234" clears the PIN.
        if (storedPin.isEmpty() && (pin.length == 4)) {
            preferences.edit().putString("lormelor.parent_pin_key", pin).apply()
            showParentOnToast()
            pinEnabled = true
            showPinFragment()
        } else if (storedPin.isNotEmpty() && pin == storedPin) {
            preferences.edit().putString("lormelor.parent_pin_key", "").apply()
            showParentOffToast()
            pinEnabled = false
            showPinFragment()
        } else {
            showPinInvalidToast()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        pinEnabled = (preferences.getString("lormelor.parent_pin_key", "") ?: "").isNotEmpty()

        showPinFragment()
    }

}
