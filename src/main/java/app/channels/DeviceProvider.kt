package app.channels

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import api.ApiClient
import kotlinx.coroutines.launch
import api.ApiResult
import ua.lormelor.common.models.Device
import ua.lormelor.common.models.DeviceResponse
import ua.lormelor.common.models.DevicesResult

object DeviceProvider {

    /**
     * Shared by every caller of this object; each successful fetch in either check method replaces
     * it with the newest list, and an error leaves it unchanged.
     */
    private var cachedDevices: List<Device>? = null

    // More registered devices than this is reported as DevicesResult.Limit
    private val MAX_DEVICES = 5

    /**
     * Prefixes the raw token, so "abc" becomes "Bearer abc".
     */
    private fun String.toBearerHeader(): String = "Bearer $this"

    /**
     * A non-null token is sent as an explicit bearer header, while null selects the getDevices
     * overload that takes no header; either response is wrapped as an ApiResult.
     */
    private suspend fun fetchDevices(token: String?): ApiResult<DeviceResponse> =
        ApiResult.safeCall {
            if (token != null) {
                ApiClient.newApi.getDevices(token.toBearerHeader())
            } else {
                ApiClient.newApi.getDevices()
            }
        }

    suspend fun checkDevicesWithToken(newToken: String): DevicesResult {
        // Unwraps the list inside the response body and passes errors through unchanged, so the
        // next step sees either a device list or an error.
        val devicesResult = when (val result = fetchDevices(newToken)) {
            is ApiResult.Success -> ApiResult.success(result.data.data)
            is ApiResult.Error -> result
        }
        return when (devicesResult) {
            is ApiResult.Success -> {
                val devices = devicesResult.data
                cachedDevices = devices
                // Exactly five devices still counts as success, while six yields Limit carrying
                // the full list so the caller can choose which to remove.
                if (devices.size <= MAX_DEVICES) DevicesResult.Success(newToken)
                else DevicesResult.Limit(devices)
            }
            is ApiResult.Error -> DevicesResult.Error(devicesResult.error.status)
        }
    }

    @JvmStatic
    fun observeDevicesWithToken(token: String, lifecycle: Lifecycle, onResult: (DevicesResult) -> Unit) {
        // The coroutine runs in the lifecycle's scope, so it is cancelled and onResult is skipped
        // if the lifecycle is destroyed before the fetch completes.
        lifecycle.coroutineScope.launch {
            onResult(checkDevicesWithToken(token))
        }
    }

    /**
     * Follows checkDevicesWithToken step for step but with no explicit header, so Success carries
     * an empty string instead of a token.
     */
    suspend fun checkDefaultDevices(): DevicesResult {
        val devicesResult = when (val result = fetchDevices(null)) {
            is ApiResult.Success -> ApiResult.success(result.data.data)
            is ApiResult.Error -> result
        }
        return when (devicesResult) {
            is ApiResult.Success -> {
                val devices = devicesResult.data
                cachedDevices = devices
                if (devices.size <= MAX_DEVICES) DevicesResult.Success("")
                else DevicesResult.Limit(devices)
            }
            is ApiResult.Error -> DevicesResult.Error(devicesResult.error.status)
        }
    }

    @JvmStatic
    fun observeDevices(lifecycle: Lifecycle, onResult: (DevicesResult) -> Unit) {
        lifecycle.coroutineScope.launch {
            onResult(checkDefaultDevices())
        }
    }

    suspend fun deleteDeviceWithToken(token: String, uuid: String): ApiResult<Unit> =
        ApiResult.safeCall { ApiClient.newApi.delDevice(token.toBearerHeader(), uuid) }

    @JvmStatic
    fun removeDeviceWithToken(token: String, lifecycle: Lifecycle, uuid: String, onDelete: () -> Unit) {
        lifecycle.coroutineScope.launch {
            // The returned ApiResult is not inspected, so onDelete runs once the request finishes,
            // whether it succeeded or not.
            deleteDeviceWithToken(token, uuid)
            onDelete()
        }
    }

    /**
     * Header-less counterpart of deleteDeviceWithToken, calling the one-argument delDevice
     * overload.
     */
    suspend fun deleteDeviceById(uuid: String): ApiResult<Unit> =
        ApiResult.safeCall { ApiClient.newApi.delDevice(uuid) }

    @JvmStatic
    fun removeDevice(lifecycle: Lifecycle, uuid: String, onDelete: () -> Unit) {
        lifecycle.coroutineScope.launch {
            // As in removeDeviceWithToken, onDelete follows regardless of the delete outcome.
            deleteDeviceById(uuid)
            onDelete()
        }
    }
}
