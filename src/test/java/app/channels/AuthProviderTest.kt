/*
 * Runs the SMS sign-in flow against AppRule's test backend. A code is sent; confirming it for an
 * unknown phone fails with 422; registering then succeeds; a wrong code fails with 401; and the
 * right code yields a token that, once saved, leads to a loaded user with that phone.
 */
package app.channels

import api.ApiResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppRule

@RunWith(RobolectricTestRunner::class)
class AuthProviderTest {
    @get:Rule
    val app = AppRule()

    private val phone = "+380671234567"

    @Test
    fun sendConfirmRegisterAndSignInBySms() {
        val sent = call { AuthProvider.sendSmsCode(phone) }
        // The test expects the backend to report a four-digit code length.
        assertEquals(4, (sent as ApiResult.Success).data.data.codeLength)

        // No account has the phone yet: the screens go on to register.
        val unknown = call { AuthProvider.smsCodeConfirm(phone, app.backend.data.smsCodes[phone]!!) }
        assertEquals(422, (unknown as ApiResult.Error).error.status)
        val registered = call { AuthProvider.smsRegister(phone, app.backend.data.smsCodes[phone]) }
        assertTrue(registered is ApiResult.Success)

        call { AuthProvider.sendSmsCode(phone) }
        val wrong = call { AuthProvider.smsCodeConfirm(phone, "x") }
        assertEquals(401, (wrong as ApiResult.Error).error.status)
        // The code is read from the backend's record of sent codes, because the test cannot
        // receive the SMS.
        val confirmed = call { AuthProvider.smsCodeConfirm(phone, app.backend.data.smsCodes[phone]!!) }
        SessionManager.saveJwt(app.context, (confirmed as ApiResult.Success).data.token)
        // The user is loaded after the token is saved, not by the time saveJwt returns, so the
        // test waits for getUser to turn non-null before it checks the phone.
        app.runUntil("user loaded") { SessionManager.getUser() != null }
        assertEquals(phone, SessionManager.getUser()!!.phone)
    }

    /** Runs the call as the sign-in screens do, on the main thread, and waits for its result. */
    private fun <T> call(block: suspend () -> T): T {
        // A null result means no answer yet, so the block must return a non-null value for the
        // wait to end.
        var result: T? = null
        CoroutineScope(Dispatchers.Main).launch { result = block() }
        app.runUntil("answer") { result != null }
        return result!!
    }
}
