package com.zalvaza.nativeControls

/**
 * Implemented on the game's C# side: told which popup button was clicked.
 */
interface CorNativeControlsProxy {
    fun OnButtonClicked(index: Int)
}
