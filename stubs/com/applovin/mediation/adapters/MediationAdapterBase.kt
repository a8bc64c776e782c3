// Stand-in for AppLovin MAX's adapter base class: the wrapping SDK, logging and the reward a
// rewarded ad pays, read from the ad response's server parameters.
package com.applovin.mediation.adapters

import android.util.Log
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk

abstract class MediationAdapterBase(private val sdk: AppLovinSdk) : MaxAdapter {
    private var reward = MaxReward("", 0)
    private var alwaysReward = false

    fun getWrappingSdk(): AppLovinSdk = sdk

    protected fun log(message: String) {
        Log.d(javaClass.simpleName, message)
    }

    protected fun e(message: String) {
        Log.e(javaClass.simpleName, message)
    }

    /** Takes the reward ("reward_label", "reward_amount") and "always_reward_user" of this ad. */
    protected fun configureReward(parameters: MaxAdapterResponseParameters) {
        val p = parameters.serverParameters
        reward = MaxReward(p.getString("reward_label", ""), p.getInt("reward_amount", 0))
        alwaysReward = p.getBoolean("always_reward_user", false)
    }

    protected fun getReward(): MaxReward = reward

    protected fun shouldAlwaysRewardUser(): Boolean = alwaysReward
}
