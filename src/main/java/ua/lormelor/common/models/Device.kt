package ua.lormelor.common.models

import java.util.Date

/**
 * A device signed in to the user's account; update is when it was last seen.
 */
data class Device(
    val uuid: String,
    val name: String?,
    val update: Date?,
)
