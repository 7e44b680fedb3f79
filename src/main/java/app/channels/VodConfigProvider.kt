/*
 * Holds the VOD configuration as a Resource state and loads it from ApiClient.vodApi in background
 * coroutines. updateConfig requests it and retries on failure, then applyConfigState compares the
 * result with the previous state. It clears VodCache when the configuration or its ttl changes,
 * and publishes the new state on the main thread with a VodConfigUpdated broadcast. clearAndUpdate
 * reloads VodCache and resets state and ttl before requesting again.
 */
package app.channels

import android.content.Context
import android.content.Intent
import api.ApiClient
import app.connection.Resource
import logging.DebugLog
import app.vod.VodCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date
import ua.lormelor.common.models.vod.Configuration

object VodConfigProvider {

    /**
     * Starts as loading; checkChanges only compares two Success states, so the first success never
     * clears the cache there.
     */
    private var configState: Resource<Configuration> = Resource.loading(true)

    /**
     * 0 means no ttl known yet, so the first success does not clear the cache.
     */
    private var cacheTtl: Long = 0L

    private var configJob: Job? = null
    var retryCount = 0

    @JvmStatic
    fun clearAndUpdate(context: Context) {
        // Stops a pending request before the reset so that its older result is not applied
        // afterwards.
        configJob?.cancel()
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            VodCache.reload()
            configState = Resource.loading(true)
            cacheTtl = 0L
            updateConfig(context)
        }
    }

    @JvmStatic
    fun updateConfig(context: Context) {
        configJob?.cancel()
        configJob = CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            val result = Resource.request {
                ApiClient.vodApi.getConfiguration()
            }

            if (result is Resource.Success) {
                retryCount = 0
                applyConfigState(context, result)
            } else if (retryCount < 5) {
                retryCount++
                updateConfig(context)
            } else {
                retryCount = 0
                applyConfigState(context, result)
            }
        }
    }

    fun checkChanges(context: Context?, newState: Resource<Configuration>) {
        val state = configState
        if (newState is Resource.Success && state is Resource.Success) {
            val oldConfiguration = state.data
            val newConfiguration = newState.data

            // Compared with equals, so any difference in the configuration clears the cache.
            if (newConfiguration != oldConfiguration) {
                DebugLog.log("checkChanges")
                VodCache.clear()
                context?.sendBroadcast(Intent("lormelor.Broadcast.VodConfigUpdated"))
            }
        }
    }

    private suspend fun applyConfigState(context: Context?, newState: Resource<Configuration>) {
        checkChanges(context, newState)

        if (newState is Resource.Success) {
            // The ttl is taken as seconds; e.g. 300 becomes 300000 ms.
            val cacheTtl = (newState.data.ttl * 1000).toLong()

            // E.g. the stored value is 300000 and the new one is 600000, so the cache is cleared.
            if (this.cacheTtl > 0L && cacheTtl != this.cacheTtl) {
                VodCache.clear()
            }

            this.cacheTtl = cacheTtl

            val expiresTime = newState.data.user?.paid?.expires
            if (expiresTime != null && Date().before(expiresTime)) {
                expiresTime.time
            }
        }

        // Assigned on Main; a changed configuration can broadcast twice, once in checkChanges and
        // once here.
        if (configState != newState) {
            withContext(Dispatchers.Main) {
                configState = newState
                context?.sendBroadcast(Intent("lormelor.Broadcast.VodConfigUpdated"))
            }
        }
    }
}
