package ua.lormelor.common.models.vod

/**
 * The VOD service's envelope.
 */
data class VodResponse<T>(val data: T?)
