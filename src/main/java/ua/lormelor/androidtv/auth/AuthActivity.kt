/*
 * Runs phone-number sign-in as a chain of stacked fragments: sendSms requests a code,
 * confirmSmsCode checks it, and register handles numbers the server rejects with status 422.
 * confirmSmsCode and register both send the phone number that sendSms stored, so sendSms has to
 * run first. Each server call runs on Dispatchers.IO inside lifecycleScope, with the progress
 * dialog shown before it and hidden after. A token from code confirmation is saved only after
 * checkDevices passes.
 */
package ua.lormelor.androidtv.auth

import android.app.ProgressDialog
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import api.ApiResult
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import app.ui.dialogs.DeviceListDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.channels.AuthProvider
import app.channels.DeviceProvider
import app.channels.SessionManager
import screens.PhoneFragment
import screens.RegisterFragment
import screens.SmsCodeFragment
import ua.lormelor.androidtv.old.R
import ua.lormelor.common.models.DevicesResult

class AuthActivity : FragmentActivity() {
    private var progressDialog: ProgressDialog? = null
    /**
     * When true, each entry point waits one second and moves to the next screen instead of calling
     * the server.
     */
    private var demoMode = false
    var phone = ""
        private set
    /**
     * Stays at 5 until a successful sendSms replaces it with the server's codeLength.
     */
    var codeLength = 5
        private set

    private fun showProgress() {
        // Cancels any dialog still open first, so the field never loses track of a visible dialog.
        progressDialog?.cancel()
        // Indeterminate and not cancelable, so Back cannot dismiss it while a request is running.
        progressDialog = ProgressDialog.show(this, null, "Loading...", true, false)
    }

    private fun hideProgress() {
        progressDialog?.cancel()
        progressDialog = null
    }

    private fun showError(message: String?) {
        // A null or empty message falls back to the SMS-unavailable text, so passing "" shows that
        // resource.
        val displayMessage = message?.takeIf { it.isNotEmpty() }
            ?: getString(R.string.auth_sms_unavailable_message)
        // Focus is moved to OK so a remote's D-pad can dismiss the dialog right away.
        MaterialDialog.Builder(this)
            .title(R.string.some_api_error)
            .content(displayMessage)
            .positiveText(R.string.button_ok)
            .show()
            .getActionButton(DialogAction.POSITIVE)
            .requestFocus()
    }

    private fun showSmsScreen() {
        // The fragment is added over PhoneFragment instead of replacing it, and the back-stack
        // entry lets Back return to the phone screen.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in,
                R.anim.fade_out,
                R.anim.fade_in,
                R.anim.slide_out
            )
            .add(android.R.id.content, SmsCodeFragment())
            .addToBackStack(null)
            .commit()
    }

    private fun showRegisterScreen() {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in,
                R.anim.fade_out,
                R.anim.fade_in,
                R.anim.slide_out
            )
            .add(android.R.id.content, RegisterFragment())
            .addToBackStack(null)
            .commit()
    }

    /**
     * On Limit, picking a device in the dialog deletes it and calls checkDevices again with the
     * same token. This repeats until the result is Success or Error.
     */
    private fun checkDevices(token: String) {
        lifecycleScope.launch {
            // The JWT is saved and the activity finished only after the device check passes. On
            // Error, the error dialog is shown and the current screen stays open.
            val checkResult = withContext(Dispatchers.IO) { DeviceProvider.checkDevicesWithToken(token) }
            when (checkResult) {
                is DevicesResult.Success -> {
                    SessionManager.saveJwt(this@AuthActivity, token)
                    finish()
                }
                is DevicesResult.Limit -> {
                    DeviceListDialog(this@AuthActivity, checkResult.devices) { device ->
                        lifecycleScope.launch {
                            DeviceProvider.deleteDeviceWithToken(token, device.uuid)
                            checkDevices(token)
                        }
                    }.show()
                }
                is DevicesResult.Error -> showError(null)
            }
        }
    }

    fun confirmSmsCode(code: String) {
        showProgress()
        if (demoMode) {
            lifecycleScope.launch {
                delay(1000)
                hideProgress()
                showRegisterScreen()
            }
        } else {
            lifecycleScope.launch {
                // The code is sent with the phone that sendSms stored.
                val result = withContext(Dispatchers.IO) { AuthProvider.smsCodeConfirm(phone, code) }
                hideProgress()
                when (result) {
                    is ApiResult.Success -> checkDevices(result.data.token)
                    is ApiResult.Error -> {
                        // Status 422 opens the registration screen instead of an error dialog; any
                        // other status shows the server's message.
                        if (result.error.status == 422) {
                            showRegisterScreen()
                        } else {
                            showError(result.error.message)
                        }
                    }
                }
            }
            // launch does not suspend, so this toast appears before the request finishes.
            Toast.makeText(this, code, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, PhoneFragment())
            .commit()
    }

    override fun onDestroy() {
        // Cancels an open dialog before the window goes away.
        hideProgress()
        super.onDestroy()
    }

    fun register(code: String?) {
        showProgress()
        if (demoMode) {
            lifecycleScope.launch {
                delay(1000)
                hideProgress()
                Toast.makeText(this@AuthActivity, "Register", Toast.LENGTH_SHORT).show()
            }
        } else {
            lifecycleScope.launch {
                val result = withContext(Dispatchers.IO) { AuthProvider.smsRegister(phone, code) }
                hideProgress()
                // Unlike confirmSmsCode, a successful registration saves the token and finishes
                // without the device check.
                when (result) {
                    is ApiResult.Success -> {
                        SessionManager.saveJwt(this@AuthActivity, result.data.token)
                        finish()
                    }
                    is ApiResult.Error -> showError(result.error.message)
                }
            }
        }
    }

    fun sendSms(phone: String) {
        showProgress()
        // The phone is stored before the request, so it is kept even if sending fails.
        this.phone = phone
        if (demoMode) {
            lifecycleScope.launch {
                delay(1000)
                hideProgress()
                showSmsScreen()
            }
        } else {
            lifecycleScope.launch {
                val result = withContext(Dispatchers.IO) { AuthProvider.sendSmsCode(phone) }
                hideProgress()
                when (result) {
                    is ApiResult.Success -> {
                        // This length comes from the server's response and replaces the default of
                        // 5.
                        codeLength = result.data.data.codeLength
                        showSmsScreen()
                    }
                    is ApiResult.Error -> showError(result.error.message)
                }
            }
        }
    }
}
