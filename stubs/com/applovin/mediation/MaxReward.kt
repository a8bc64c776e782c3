// Stand-in for AppLovin MAX's reward: what a rewarded ad pays the user.
package com.applovin.mediation

data class MaxReward(val label: String, val amount: Int)
