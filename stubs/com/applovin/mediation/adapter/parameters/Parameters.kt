// Stand-in for AppLovin MAX's adapter parameters: what MAX hands an adapter for a start or an ad.
package com.applovin.mediation.adapter.parameters

import android.os.Bundle

open class MaxAdapterInitializationParameters(val serverParameters: Bundle)

/** One ad response: the network's placement, the bid (null when not bidding) and the server's settings. */
class MaxAdapterResponseParameters(
    serverParameters: Bundle,
    val thirdPartyAdPlacementId: String?,
    val bidResponse: String? = null
) : MaxAdapterInitializationParameters(serverParameters)
