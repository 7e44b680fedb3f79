package app.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.EditText
import ua.lormelor.androidtv.old.R

/**
 * Asks for the parental PIN. The confirmed callback runs only when the entered PIN equals the
 * stored one; a wrong PIN clears the field and the dialog stays open.
 */
class PinCodeDialog(context: Context, private val pin: String) : Dialog(context, R.style.MyDialogTheme) {
    private var onPinConfirmed: Runnable? = null
    private val input: EditText

    init {
        setContentView(R.layout.dialog_pin_code)
        input = findViewById(R.id.pin_input)
        findViewById<View>(R.id.pin_ok).setOnClickListener { checkPin() }
    }

    fun setOnPinConfirmed(callback: Runnable) {
        onPinConfirmed = callback
    }

    private fun checkPin() {
        if (input.text.toString() == pin) {
            dismiss()
            onPinConfirmed?.run()
        } else {
            input.text = null
            input.error = context.getString(R.string.pin_code_wrong)
        }
    }
}
