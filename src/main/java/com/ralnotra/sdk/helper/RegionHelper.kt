/*
 * Picks an upper-case country code for the device by falling back through the telephony and locale
 * sources.
 */
package com.ralnotra.sdk.helper

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

object RegionHelper {
    /** The network's country code, else the SIM's, else the locale's, in upper case. */
    fun getRegion(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // Empty strings count as missing at each step, so a network "" with a SIM "de" gives "DE".
        // Without a TelephonyManager, the locale decides.
        val iso = tm?.networkCountryIso.takeUnless { it.isNullOrEmpty() } ?: tm?.simCountryIso
        // Locale.US keeps locale-specific case rules from changing letters; the locale's country
        // may itself be "", which stays "".
        return (iso.takeUnless { it.isNullOrEmpty() } ?: Locale.getDefault().country).uppercase(Locale.US)
    }
}
