// Stand-in for Unity's player (com.unity3d.player): not the engine. It writes each message that the
// SDK sends to the game to the Android log, under the tag "Unity".
package com.unity3d.player

import android.util.Log

object UnityPlayer {
    @JvmStatic
    fun UnitySendMessage(gameObject: String, method: String, message: String) {
        // Only logs; Unity would call this method on the named GameObject in the running game.
        Log.i("Unity", "$gameObject.$method $message")
    }
}
