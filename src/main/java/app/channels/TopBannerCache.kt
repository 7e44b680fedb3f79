/*
 * Keeps the latest top banners from ApiClient in this singleton and hands out lists filtered by
 * time, action and category. updateTopBanners is the entry point: when the cached ttl has passed,
 * or nothing is cached, it starts a fetch guarded by the updating flag, and the callback stores
 * the body and broadcasts TopBannersUpdated. Otherwise it compares the currently active banners
 * with the list last handed out and broadcasts when their sizes differ. Banners that expire
 * between calls therefore also trigger a broadcast.
 */
package app.channels

import android.content.Context
import android.content.Intent
import api.ApiClient
import logging.DebugLog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ua.lormelor.common.models.ChannelCategory
import ua.lormelor.common.models.TopBanner
import ua.lormelor.common.models.TopBanners
import java.util.concurrent.atomic.AtomicBoolean

object TopBannerCache {
    /**
     * Written by the callback on every successful response, including a null body, and reset by
     * clear; while null, the ttl counts as 0 and the next update fetches.
     */
    private var topBanners: TopBanners? = null
    private var lastBannerList: List<TopBanner>? = null
    /**
     * Set just before a request starts and reset in both callback paths, so overlapping fetches
     * are skipped until the reply arrives.
     */
    val updating = AtomicBoolean(false)

    private fun sendTopBannersBroadcast(context: Context) {
        context.sendBroadcast(Intent("lormelor.Broadcast.TopBannersUpdated"))
    }

    @JvmStatic
    fun clear() {
        topBanners = null
        lastBannerList = null
    }

    @JvmStatic
    val topBannerList: List<TopBanner>?
        get() = getTopBannerList(null, null)

    @JvmStatic
    fun getTopBannerList(category: ChannelCategory?, context: Context?): List<TopBanner>? {
        // Remember the list so updateTopBanners can detect size changes
        val banners = this.activeBanners
        lastBannerList = banners
        // Category filtering needs both arguments; type-2 banners survive only if their channel is
        // in the category, other types always pass, and a null category list leaves the list
        // unfiltered.
        return if (category != null && context != null) {
            val categoryChannels = ChannelRepository.getCategoryChannels(category, context)
            if (categoryChannels != null) {
                val channelIds = categoryChannels.map { it.id }
                banners?.filter { it.type != 2 || channelIds.contains(it.channelId) }
            } else banners
        } else banners
    }

    // Banners of type 2 are dropped once their stop time has passed; VOD and catch-up banners are skipped
    private val activeBanners: List<TopBanner>?
        get() = topBanners?.data?.filter {
            (it.type != 2 || it.stop.time > System.currentTimeMillis()) && !it.action.contains(
                "vod"
            ) && !it.action.contains("catchup")
        }

    private fun fetchTopBanners(context: Context) {
        if (updating.get()) return

        // Without a channel list nothing is requested and updating stays false.
        val ids = ChannelRepository.getChannels()?.map { it.id }?.toSet() ?: return

        updating.set(true)
        ApiClient.getTopBanners(ids, TopBannersCallback(context))
    }

    @JvmStatic
    fun updateTopBanners(context: Context) {
        DebugLog.log("updateTopBanners lormelor")

        // When the device time is not considered correct, nothing is fetched or broadcast.
        if (!IspManager.isTimeCorrect()) {
            return
        }

        // A missing cache yields 0, which is always earlier than now, forcing a fetch.
        val ttl = topBanners?.ttl?.time ?: 0L

        if (ttl < System.currentTimeMillis()) {
            fetchTopBanners(context)
        } else {
            // Notify listeners when the active list differs in size from the last returned one
            val activeList = this.activeBanners
            val lastList = lastBannerList

            // Fires when exactly one list is null or sizes differ; e.g. 3 banners last returned,
            // one type-2 banner stops, active is 2, so listeners are told. Same-size lists with
            // different content do not fire.
            if (activeList != null != (lastList != null) || (activeList != null && lastList != null && activeList.size != lastList.size)) {
                DebugLog.log("Size changed")
                sendTopBannersBroadcast(context)
            }
        }
    }

    private class TopBannersCallback(private val context: Context) : Callback<TopBanners> {
        override fun onResponse(call: Call<TopBanners>, response: Response<TopBanners>) {
            // Cleared before inspecting the response so that a failed or empty reply still allows
            // a later retry.
            updating.set(false)

            if (response.isSuccessful) {
                topBanners = response.body()
                if (topBanners == null) {
                    DebugLog.log("getTopBanners onResponse NULL body")
                    return
                }
                DebugLog.log("getTopBanners successful %s", topBanners?.data?.size)
                sendTopBannersBroadcast(context)
            } else {
                DebugLog.log(
                    "getTopBanners NOT successful; message %s, code %s",
                    response.message(),
                    response.code()
                )
            }
        }

        override fun onFailure(call: Call<TopBanners>, t: Throwable) {
            DebugLog.logError(t, "getTopBanners onFailure")
            updating.set(false)
        }
    }
}
