package ua.lormelor.common.models.prosto

/**
 * The user's notifications in the settings: how many are unread.
 */
data class Notifications(val unread: Int)
