/*
 * Holds a remote-config status code and a throttle end time, which defaults to 0.
 */
package com.ralnotra.sdk.business.init

data class RemoteConfigResult(val status : Int, val throttleEndTimeMillis : Long = 0)
