/*
 * Fixed integer codes reporting login and payment outcomes; 6004 is not among them.
 */
package com.ralnotra.sdk.business

object ResultCodes {
    const val loginSuccessCode: Int = 6001
    const val loginFailCode: Int = 6002
    const val loginCancelCode: Int = 6003
    const val payOrderCode: Int = 6005
    const val payCancelCode: Int = 6006
    const val payFailCode: Int = 6007
    const val payPendingCode: Int = 6008
    const val payTimeoutCode: Int = 6009
}
