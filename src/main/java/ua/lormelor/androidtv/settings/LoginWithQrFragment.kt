/*
 * Shows a login QR code in a dialog and waits for it to be confirmed. It fetches a code, draws it,
 * then waits on a token request bound to that code. Each callback-based Retrofit call is wrapped
 * in suspendCoroutine inside an IO context, and its Resource result is handled back on the main
 * thread. When the token wait times out, a fresh code is fetched. A received token goes through a
 * device check that either saves it and finishes the activity or offers devices to remove when the
 * limit is reached.
 */
package ua.lormelor.androidtv.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import api.ApiClient
import api.ApiErrorParser
import app.connection.Resource
import app.channels.DeviceProvider
import app.channels.SessionManager
import app.ui.dialogs.DeviceListDialog
import utils.QrCodeGenerator
import logging.DebugLog
import databinding.LoginWithQrBinding
import ua.lormelor.androidtv.old.R
import ua.lormelor.common.models.DevicesResult
import ua.lormelor.common.models.QrCode
import ua.lormelor.common.models.QrCodeResponse

class LoginWithQrFragment : DialogFragment() {
  private var _binding: LoginWithQrBinding? = null
  /**
   * Throws if read before onCreateView has set _binding.
   */
  private val binding get() = _binding!!

  override fun getTheme(): Int {
    return R.style.MyDialogTheme
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    _binding = LoginWithQrBinding.inflate(inflater)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    loadCode()

    // Close takes initial focus, so key navigation starts on it.
    binding.closeButton.requestFocus()
    binding.closeButton.setOnClickListener { onCloseClicked(it) }
  }

  private fun onCloseClicked(view: View) {
    dismiss()
  }

  private fun loadCode() {
    lifecycleScope.launch {
      withContext(Dispatchers.IO) {
        // The coroutine stays suspended until one callback branch calls resume; every branch below
        // resumes exactly once.
        val result = suspendCoroutine<Resource<QrCode>> { continuation ->
          ApiClient.requestQrCode(object : Callback<QrCodeResponse> {
            override fun onResponse(
              call: Call<QrCodeResponse>,
              response: Response<QrCodeResponse>
            ) {
              if (response.isSuccessful) {
                val responseBody = response.body()
                if (responseBody != null) {
                  continuation.resume(Resource.success(responseBody.data))
                } else {
                  // A successful response with no body is reported as an unknown error rather than
                  // a success.
                  continuation.resume(Resource.unknownError())
                }
              } else {
                val apiError = ApiErrorParser.parse(response)
                // A null message becomes "", which dispatchQrCodeState replaces with the
                // some_api_error string.
                continuation.resume(Resource.error(apiError.status, apiError.message ?: ""))
              }
            }

            override fun onFailure(call: Call<QrCodeResponse>, t: Throwable) {
              continuation.resume(Resource.unknownError())
            }
          })
        }

        // Views and Toast are touched only after switching to the main thread.
        withContext(Dispatchers.Main) {
          dispatchQrCodeState(result)
        }
      }
    }
  }

  private fun dispatchQrCodeState(result: Resource<QrCode>) {
    when (result) {
      is Resource.Success -> {
        showQrCode(result.data.code)
        // The code is drawn first, so it is already visible while openConnection waits for the
        // token.
        openConnection(result.data)

        DebugLog.log("key received")
      }

      is Resource.Error -> {
        val errorMessage = result.message.ifEmpty {
          getString(R.string.some_api_error)
        }
        Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_SHORT).show()
      }
    }
  }

  private fun openConnection(code: QrCode) {
    // The block starts only once the lifecycle is at least STARTED.
    lifecycleScope.launchWhenStarted {
      withContext(Dispatchers.IO) {
        val result = suspendCoroutine<Resource<String>> { continuation ->
          val key = code.key.toRequestBody(contentType = "text/plain".toMediaType())

          ApiClient.requestToken(60, code.code, key, object : Callback<Map<String, String>> {
            override fun onResponse(
              call: Call<Map<String, String>>,
              response: Response<Map<String, String>>
            ) {
              val responseBody = response.body()
              if (response.isSuccessful && responseBody != null) {
                // The response map is required to contain a "token" entry; !! throws if it is
                // absent.
                continuation.resume(Resource.success(responseBody["token"]!!))
              } else {
                val apiError = ApiErrorParser.parse(response)
                // Unlike loadCode, a null error message produces unknownError instead of an error
                // with an empty message.
                if (apiError.message != null) {
                  continuation.resume(Resource.error(apiError.status, apiError.message))
                } else {
                  continuation.resume(Resource.unknownError())
                }
              }
            }

            override fun onFailure(call: Call<Map<String, String>>, t: Throwable) {
              // A wait that timed out (SocketTimeoutException) becomes status 0, which
              // dispatchTokenState answers by requesting a new code; any other failure is an
              // unknown error.
              if (t is SocketTimeoutException) {
                continuation.resume(Resource.error(0, "timeout"))
              } else {
                continuation.resume(Resource.unknownError())
              }
            }
          })
        }

        withContext(Dispatchers.Main) {
          dispatchTokenState(result)
        }
      }
    }
  }

  private fun dispatchTokenState(result: Resource<String>) {
    when (result) {
      is Resource.Success -> {
        DebugLog.log("token received")
        checkDevices(result.data)
      }

      is Resource.Error -> {
        // Status 0 means the wait timed out: request a fresh code
        if (result.status == 0) {
          // This restarts the whole fetch, show and wait cycle, and it does so again after every
          // timeout.
          loadCode()
        } else {
          // Any other error opens a dialog whose OK button dismisses this fragment through
          // onErrorDialogButtonClick. Focus is moved to that button.
          MaterialDialog.Builder(requireContext())
            .title(R.string.some_api_error)
            .content(result.message)
            .positiveText(R.string.button_ok)
            .onPositive(::onErrorDialogButtonClick)
            .show()
            .getActionButton(DialogAction.POSITIVE)
            .requestFocus()
        }
      }
    }
  }

  private fun onErrorDialogButtonClick(dialog: MaterialDialog, which: DialogAction) {
    dismiss()
  }

  private fun checkDevices(token: String) {
    lifecycleScope.launch {
      // Only the device check runs on IO; the result is handled back in lifecycleScope.
      val devicesResult = withContext(Dispatchers.IO) {
        DeviceProvider.checkDevicesWithToken(token)
      }
      when (devicesResult) {
        is DevicesResult.Success -> {
          // The JWT is stored only after the device check succeeds. The dialog is then dismissed
          // and the host activity finished.
          SessionManager.saveJwt(requireContext(), token)

          dismiss()
          requireActivity().finish()
        }
        is DevicesResult.Limit -> {
          // Choosing a device deletes it using the same token and then runs checkDevices again.
          // This repeats until the result is Success or Error.
          DeviceListDialog(requireContext(), devicesResult.devices) { device ->
            lifecycleScope.launch {
              DeviceProvider.deleteDeviceWithToken(token, device.uuid)
              checkDevices(token)
            }
          }.show()
        }
        is DevicesResult.Error -> {
          // On error the QR dialog stays open, and no new code is requested.
          Toast.makeText(requireContext(), R.string.some_api_error, Toast.LENGTH_SHORT).show()
        }
      }
    }
  }

  private fun showQrCode(code: String) {
    // The code is rendered as a 1000×1000 bitmap and also shown as plain text.
    val bitmap = QrCodeGenerator.create(code).size(1000, 1000).build()
    binding.qrImage.setImageBitmap(bitmap)
    binding.codeText.text = code
  }
}
