package ua.lormelor.common.models

/**
 * The outcome of the device-limit check at sign-in (DeviceProvider).
 */
sealed class DevicesResult {
    data class Success(val token: String) : DevicesResult()

    /**
     * Too many devices: one of them must be removed first.
     */
    data class Limit(val devices: List<Device>) : DevicesResult()

    data class Error(val code: Int) : DevicesResult()
}
