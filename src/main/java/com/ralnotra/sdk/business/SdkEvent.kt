/*
 * Names the events the SDK works with, grouped by region comments into lifecycle, initialization,
 * account, payment, social, ads, leaderboard and save/load. The constants carry no values or
 * behaviour of their own. Because the entries have no explicit values, any use of ordinal or of
 * the enum's natural order shifts when entries are inserted or reordered.
 */
package com.ralnotra.sdk.business

internal enum class SdkEvent {
    // region ====================Lifecycle-related====================
    OnCreate,
    OnResume,
    OnPause,
    OnStop,
    OnActivityResult,
    OnBecomeActive,
    // endregion

    // region ====================Initialization-related====================
    Init,
    RemoteConfigSeg,
    AbtestConfig,
    AbtestConfigStop,
    AbtestConfigCanUp,
    AbtestConfigUpFirst,
    AbtestConfigUp,
    RequestView,
    FAIDReady,
    // endregion

    // region ====================Account-related====================
    Login,
    SetRegion,
    PlatformLogin,
    CanLogout,
    Logout,
    Link,
    Unlink,
    BindEmail,
    // endregion

    // region ====================Payment-related====================
    ChargeSetCallback,
    Charge,
    ChargeCan,
    ChargeRecoverySilent,
    ChargeRecovery,
    ChargeProducts,
    ChargeTransactions,
    ChargeFinished,
    ChargePlatformTransactions,
    ChargeProductTypes,
    ChargeGoogleFirstRecoverySuccess,
    ManageSubscriptions,
    ChargeBonus,
    // endregion
    SocialInvite,
    SocialInviteCount,
    SocialFrom,
    SocialInviteReward,

    // region ====================Ads-related====================
    AdRewardPreload,
    AdRewardShow,
    AdInterPreload,
    AdInterShow,
    AdBannerInit,
    AdBannerShow,
    AdBannerHide,
    AdAppOpenPreload,
    AdAppOpenShow,
    AdAppOpenStop,
    // endregion

    // region ====================Leaderboard-related====================
    LeaderboardUserUpdate,
    LeaderboardScore,
    LeaderboardQueryInit,
    LeaderboardQuery,
    // endregion

    // region ====================Save/Load-related====================
    TransferSave,
    TransferLoad,
    ;
}
