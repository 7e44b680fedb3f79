package ua.lormelor.common.models.vod

/**
 * The VOD service's configuration (GET configuration): cache is the version of the VOD data,
 * kept ttl seconds; user is what the user has paid for.
 */
data class Configuration(
    val cache: String?,
    val ttl: Int,
    val user: User?,
)
