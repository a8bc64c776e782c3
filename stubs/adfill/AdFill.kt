// Stand-in fill shared by the ad SDK stand-ins (AppLovin MAX, Google Mobile Ads, Bigo): the price
// each ad unit loads with, how long a loaded ad lasts, and the auction results bids were told.
package adfill

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object AdFill {
    /** The eCPM (USD per 1000 impressions) each ad unit id fills at; a unit without one gets no fill. */
    val prices = ConcurrentHashMap<String, Double>()

    /** How long a loaded ad stays valid. */
    @Volatile
    var lifetimeMs = 3_600_000L

    /** What bids were told, e.g. "win bigo_inter_slot 1.50 max", oldest first. */
    val notices = CopyOnWriteArrayList<String>()

    private val main by lazy { Handler(Looper.getMainLooper()) }

    fun now(): Long = SystemClock.elapsedRealtime()

    /** SDK callbacks run on the main thread, after the caller's turn, as the SDKs deliver them. */
    fun post(fn: () -> Unit) {
        main.post(fn)
    }

    fun notice(result: String, unit: String, price: Double, name: String) {
        notices.add("$result $unit ${String.format(Locale.US, "%.2f", price)} $name")
    }
}
