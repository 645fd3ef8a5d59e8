/*
 * Reads the install referrer from the HMS ads install-referrer service and turns it into a
 * key/value map for an InstallReferrerResult. trackInstallReferrer opens a connection, and its
 * setup callback fetches the referrer details. It then calls shouldSkipInstallReferrer to drop a
 * referrer that matches the stored URL and click time. Next it calls retrieveReferrerParams to
 * parse the query-style string, and requires nm_fid and nm_campid before sending the map. Each
 * early exit reports a null map with a message, and the connection is ended once the callback has
 * finished.
 */
package com.obsalio.nmhms

import android.content.Context
import android.util.Log
import com.huawei.hms.ads.installreferrer.api.InstallReferrerClient
import com.huawei.hms.ads.installreferrer.api.InstallReferrerStateListener
import com.obsalio.InstallReferrerResult
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.regex.Pattern

object NMInstallReferrerHelper {

    const val KEY_MEDIUM = "nm_medium"
    const val KEY_SOURCE = "nm_source"
    const val KEY_CAMPAIGN_NAME = "nm_campname"
    const val KEY_CAMPAIGN_ID = "nm_campid"
    const val KEY_DEEPLINK = "nm_deeplink"
    const val KEY_FID = "nm_fid"

    @Suppress("MemberVisibilityCanBePrivate")
    fun retrieveReferrerParams(referrer: String?): HashMap<String, String?>? {
        if (referrer.isNullOrEmpty()) {
            return null
        }
        val map = HashMap<String, String?>()
        try {
            // URLDecoder also turns '+' into a space, so this happens before the string is split.
            val decodedString = URLDecoder.decode(referrer, "UTF-8")

            // Kotlin's regex split keeps empty pieces, so a trailing '&' adds an empty key with a
            // null value.
            val paramsArr = decodedString.split(Pattern.quote("&").toRegex()).toTypedArray()
            for (p in paramsArr) {
                val pInner =
                    p.split(Pattern.quote("=").toRegex()).toTypedArray()
                map[pInner[0]] = if (pInner.size > 1) pInner[1] else null
            }
        } catch (ignored: UnsupportedEncodingException) {
            return null
        }
        return map
    }

    /**
     * Returns true when the new referrer is unusable (empty URL or click time). Returns false when
     * nothing was stored before. Otherwise it returns true only on a repeat: for example, stored
     * "x " with time "100" against new "x" with "100" is skipped.
     */
    fun shouldSkipInstallReferrer(
        referrerUrl: String,
        referrerClickTime: String?,
        preUrl: String?,
        preClickTime: String?,
    ): Boolean {
        return if (referrerUrl.isNullOrEmpty() || referrerClickTime.isNullOrEmpty()) {
            true
        } else if (preUrl.isNullOrEmpty()) {
            false
        } else {
            // Trims control characters and spaces on both ends before comparing
            (preUrl.trim { it <= ' ' } == referrerUrl.trim { it <= ' ' } && !preClickTime.isNullOrEmpty() && preClickTime == referrerClickTime)
        }
    }

    /**
     * The result arrives asynchronously through the callback. preUrl and preClickTime are the
     * values the caller stored from an earlier referrer.
     */
    fun trackInstallReferrer(
        context: Context,
        preUrl: String?,
        preClickTime: String?,
        result: InstallReferrerResult,
    ) {
        val referrerClient = InstallReferrerClient.newBuilder(context).build()
        try {
            // startConnection returns at once, and all of the work below runs later inside
            // onInstallReferrerSetupFinished.
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    // 0 means the connection was set up successfully
                    if (responseCode == 0 && referrerClient.isReady) {
                        try {
                            val response = referrerClient.installReferrer
                            if (response == null) {
                                result.onInstallReferrerReceived(
                                    null,
                                    "InstallReferrer Response Data ws null, skipping!!"
                                )
                                referrerClient.endConnection()
                                return
                            }

                            val shouldSkipInstallReferrer = shouldSkipInstallReferrer(
                                response.installReferrer,
                                response.referrerClickTimestampSeconds.toString(),
                                preUrl,
                                preClickTime
                            )
                            if (shouldSkipInstallReferrer) {
                                result.onInstallReferrerReceived(
                                    null,
                                    "No change on InstallReferrer, skipping!!"
                                )
                                referrerClient.endConnection()
                                return
                            }

                            val map = retrieveReferrerParams(response.installReferrer)
                            // Only the presence of the keys is checked, so a key with a null value
                            // such as "nm_fid" without '=' still passes.
                            if (map == null || !map.containsKey(KEY_FID) || !map.containsKey(
                                    KEY_CAMPAIGN_ID
                                )
                            ) {
                                result.onInstallReferrerReceived(
                                    null,
                                    "InstallReferrer :: KEY_FID or KEY_CAMPAIGN_ID not found"
                                )
                                referrerClient.endConnection()
                                return
                            }

                            // These three keys are written after parsing, so they replace any
                            // parsed parameters with the same names.
                            map["installTime"] = referrerClient.installReferrer.installBeginTimestampSeconds.toString()
                            map["clickTime"] = response.referrerClickTimestampSeconds.toString()
                            map["referrerLink"] = response.installReferrer
                            result.onInstallReferrerReceived(map, null)
                        } catch (e: Exception) {
                            Log.e("NMInstallReferrerHelper", "ReferrerDetails are not available!")
                            result.onInstallReferrerReceived(null, "ReferrerDetails are not available!")
                        }
                    } else {
                        result.onInstallReferrerReceived(null, "InstallReferrer service not available. Response code :: $responseCode")
                    }
                    // This runs after the success path and the not-ready branch; the early returns
                    // above end the connection themselves.
                    referrerClient.endConnection()
                }

                // A disconnect is ignored and sends nothing to the result.
                override fun onInstallReferrerServiceDisconnected() {}
            })
        } catch (e: Exception) {
            // Ends the connection if startConnection itself threw, then reports the failure.
            referrerClient?.endConnection()
            result.onInstallReferrerReceived(
                null,
                "Failure on InstallReferrer occurred. Reason :: ${e.localizedMessage}"
            )
        }
    }

}
