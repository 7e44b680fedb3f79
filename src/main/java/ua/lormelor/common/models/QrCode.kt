package ua.lormelor.common.models

/**
 * A sign-in code shown as a QR code; key proves this device asked for it.
 */
data class QrCode(val code: String, val key: String)
