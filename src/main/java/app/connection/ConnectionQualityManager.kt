/*
 * Checks network reachability on the IO dispatcher and reports one Boolean to a listener on the
 * main thread. Each public check cancels the previous job, stores a fresh SupervisorJob and
 * launches under it, so a newer check cancels an older one. One path runs three concurrent single
 * pings and succeeds if any exits with status 0. The other opens an HTTPS connection and succeeds
 * if connecting does not throw.
 */
package app.connection

import logging.DebugLog
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ConnectionQualityManager {
    /**
     * Replaced by each public check; cancelling it cancels coroutines launched in scopes built
     * from it.
     */
    private var connectionJob: CompletableJob = SupervisorJob()

    private fun pingAddress(host: String): Boolean {
        DebugLog.log("checkConnectionWith $host")
        // One echo request; ping exits with 0 only when a reply arrives.
        val command = "ping -c 1 $host"
        var success = true
        try {
            // waitFor blocks the calling thread until the process ends, so callers keep this on
            // the IO dispatcher.
            val exitValue: Int = Runtime.getRuntime().exec(command).waitFor()
            DebugLog.log("ping $exitValue")
            success = exitValue == 0
        } catch (e: Exception) {
            DebugLog.error(e, "ping")
        }
        return success
    }

    @JvmStatic
    fun checkConnection(connectionListener: ConnectionListener?) {
        DebugLog.log("checkHasConnection")
        // Cancel before reassigning the field, because the old job is unreachable here once it is
        // replaced.
        cancelConnectionJob()
        connectionJob = SupervisorJob()
        val scope = CoroutineScope(Dispatchers.IO + getConnectionJob())
        scope.launch {
            val hasConnection: Boolean = getHasConnection()
            DebugLog.log("hasConnection $hasConnection")
            // A null listener lets the check run with nobody notified.
            withContext(Dispatchers.Main) { connectionListener?.onResult(hasConnection) }
        }
    }

    @JvmStatic
    fun checkHasConnection(connectionListener: ConnectionListener?) {
        DebugLog.log("checkHasConnection")
        cancelConnectionJob()
        connectionJob = SupervisorJob()
        val scope = CoroutineScope(Dispatchers.IO + getConnectionJob())
        scope.launch {
            val hasConnection: Boolean = checkHttpConnection()
            DebugLog.log("hasConnection $hasConnection")
            withContext(Dispatchers.Main) { connectionListener?.onResult(hasConnection) }
        }
    }

    @JvmStatic
    fun cancelConnectionJob() {
        // Coroutines blocked inside waitFor or connect keep running until they reach a suspension
        // point.
        getConnectionJob().cancel()
    }

    private fun getConnectionJob(): CompletableJob {
        DebugLog.log("connectionIsBad $connectionJob")
        return connectionJob
    }

    /**
     * Opening or connecting can throw, including after the 10000 ms connect timeout, and that
     * yields false; no response is read, so completing the connect counts as success.
     */
    private suspend fun checkHttpConnection(): Boolean {
        var success = false
        try {
            val url = "https://www.google.com"
            val connection: HttpURLConnection = URL(url).openConnection() as HttpURLConnection
            val start: Long = System.currentTimeMillis()
            connection.setRequestProperty("User-Agent", "Android")
            connection.setRequestProperty("Connection", "close")
            connection.connectTimeout = 10000
            connection.connect()
            connection.disconnect()
            DebugLog.log("time ${System.currentTimeMillis() - start}")
            success = true
        } catch (e: Exception) {
            DebugLog.log(e.toString())
        }
        return success
    }

    suspend fun getHasConnection(): Boolean {
        return withContext(Dispatchers.IO) {
            val googleCom = async { pingAddress("google.com") }
            val googleComUa = async { pingAddress("google.com.ua") }
            val serviceHost = async { pingAddress("streaming.example") }

            // The || short-circuits the awaits: if google.com succeeds, the other two are not
            // awaited, yet withContext still waits for them, so the call lasts as long as the
            // slowest ping.
            googleCom.await() || googleComUa.await() || serviceHost.await()
        }
    }

    /**
     * Called on the main thread by both public checks.
     */
    interface ConnectionListener {
        fun onResult(isConnected: Boolean)
    }
}
