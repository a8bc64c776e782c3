/*
 * Sends one JSON request per call with retries and judges success from both the HTTP status and
 * the reply's own code. send copies the params, adds the device, time, user and app fields, and
 * can sign them with sign. It then runs a retry loop inside runOnBackground, where check turns a
 * rejected reply into an IOException so runCatching treats it like a network error. The callback
 * runs inside that same background block.
 */
package com.ralnotra.sdk.business

import com.ralnotra.sdk.common.AppSettings
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.executor.MainExecutor
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.http.HttpResponse
import com.ralnotra.sdk.common.util.JsonUtil
import com.ralnotra.sdk.common.util.TextDecoder
import com.ralnotra.sdk.common.util.getString
import java.io.IOException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Sends the SDK's requests to its API server: the params plus did, time, uid and app id, as JSON.
 * A reply counts when its HTTP status is 2xx and its "code", if any, is 0.
 */
object ApiClient {
    /**
     * Sends in the background, trying again up to retry more times a second apart. sig adds a
     * signature of the params with the SDK key. callback gets the error or the response, and the
     * params as sent.
     */
    fun send(
        request: HttpRequest,
        params: Map<String, Any?>,
        retry: Int,
        sig: Boolean = false,
        callback: (Throwable?, HttpResponse?, Map<String, Any?>) -> Unit,
    ) {
        val sent = LinkedHashMap<String, Any?>()
        // NormalizedString values are sent in their normalized form. The copy keeps the params'
        // order, and the fixed fields added next replace any param with the same name.
        params.forEach { (k, v) -> sent[k] = if (v is NormalizedString) v.normalized else v }
        sent["did"] = AppConfig.deviceInfo.deviceId
        sent["time"] = TextDecoder.nowMillis().toString()
        sent["uid"] = AppConfig.uidRef.value
        sent["app_id"] = AppConfig.appId
        // The signature covers every field, including did, time, uid and app_id, and is computed
        // before "sign" itself is added.
        if (sig) {
            sent["sign"] = sign(sent)
        }
        val body = JsonUtil.toJsonElement(sent).toString()
        MainExecutor.runOnBackground {
            var attempt = 0
            var result: Result<HttpResponse>
            while (true) {
                result = runCatching { check(SdkRefCounters.httpClient.execute(request, body)) }
                // attempt is compared before it is incremented. With retry = 2, tries 0, 1 and 2
                // run, so at most three requests, with one second between failures; a retry of 0
                // or less means a single try.
                if (result.isSuccess || attempt++ >= retry) break
                Thread.sleep(1000)
            }
            // A callback that throws is reported rather than escaping the background task.
            try {
                callback(result.exceptionOrNull(), result.getOrNull(), sent)
            } catch (t: Throwable) {
                ErrorReporter.report(t)
            }
        }
    }

    /** Splits a reply's data into its "_^"-joined fields. */
    fun parseData(data: String): List<String> = data.split("_^")

    private fun check(res: HttpResponse): HttpResponse {
        val code = res.json()?.getString("code")
        // A 200 reply whose JSON has code "5" fails. A 2xx reply with no JSON or no "code" passes.
        if (res.code !in 200..299 || (code != null && code != "0")) {
            throw IOException("http ${res.code}, code=$code")
        }
        return res
    }

    private fun sign(params: Map<String, Any?>): String {
        // Keys are sorted and joined as key=value with "&", each value as its JSON element text.
        // The result is the lowercase hex of the 32-byte HMAC-SHA256, 64 characters long.
        val text = params.toSortedMap().entries.joinToString("&") { "${it.key}=${JsonUtil.toJsonElement(it.value)}" }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(AppSettings.sdkKey.encodeToByteArray(), "HmacSHA256"))
        return mac.doFinal(text.encodeToByteArray()).joinToString("") { "%02x".format(it) }
    }
}
