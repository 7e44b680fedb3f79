package screens

import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import ua.lormelor.androidtv.auth.AuthActivity
import ua.lormelor.androidtv.old.R

/**
 * One screen of AuthActivity's SMS sign-in: a title, one field and a button that hands the
 * field's text to the activity.
 */
abstract class AuthStepFragment(private val titleRes: Int, private val fieldType: Int) : Fragment(R.layout.auth_step) {

    protected val authActivity get() = requireActivity() as AuthActivity

    protected abstract fun submit(text: String)

    protected open fun prepareField(field: EditText) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.requireViewById<TextView>(R.id.auth_title).setText(titleRes)
        val field = view.requireViewById<EditText>(R.id.auth_field)
        field.inputType = fieldType
        prepareField(field)
        field.requestFocus()
        view.requireViewById<Button>(R.id.auth_button).setOnClickListener { submit(field.text.toString().trim()) }
    }
}

/** The phone number the code is sent to. */
class PhoneFragment : AuthStepFragment(R.string.auth_phone_title, InputType.TYPE_CLASS_PHONE) {
    override fun prepareField(field: EditText) = field.setText("380")

    override fun submit(text: String) = authActivity.sendSms(text.replace(" ", ""))
}

/** The code from the SMS, as long as the server said. */
class SmsCodeFragment : AuthStepFragment(R.string.auth_sms_code_title, InputType.TYPE_CLASS_NUMBER) {
    override fun prepareField(field: EditText) {
        field.filters = arrayOf(InputFilter.LengthFilter(authActivity.codeLength))
    }

    override fun submit(text: String) = authActivity.confirmSmsCode(text)
}

/** A confirmed phone with no account yet: registers it, with a password if one is typed. */
class RegisterFragment : AuthStepFragment(R.string.auth_register_title, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) {
    override fun submit(text: String) = authActivity.register(text.ifEmpty { null })
}
