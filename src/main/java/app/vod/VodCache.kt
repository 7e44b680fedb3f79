package app.vod

import java.util.concurrent.ConcurrentHashMap

/**
 * VOD data kept between screens. It is dropped when the VOD configuration changes
 * (VodConfigProvider).
 */
object VodCache {
    private val entries = ConcurrentHashMap<String, Any>()

    @JvmStatic
    fun clear() {
        entries.clear()
    }

    /**
     * Drops what is kept, so the next reads load afresh.
     */
    suspend fun reload() {
        clear()
    }
}
