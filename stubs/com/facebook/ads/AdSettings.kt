// Stand-in for Facebook Audience Network's ad settings: keeps the data-processing options set.
package com.facebook.ads

object AdSettings {
    /** The data-processing options last set. */
    var options: Array<String> = emptyArray()
        private set

    @JvmStatic
    fun setDataProcessingOptions(options: Array<String>) {
        this.options = options
    }
}
