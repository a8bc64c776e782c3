// Stand-in for Unity's player activity: not the engine. It shows one plain view where the game
// would render.
package com.unity3d.player

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout

open class UnityPlayerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shows a blank grey view, whereas Unity's activity creates its player and renders the
        // game here.
        setContentView(FrameLayout(this).apply { setBackgroundColor(Color.DKGRAY) })
    }
}
