package com.zalvaza;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The plug-ins' link to the Unity engine.
 */
public final class UnityApi {

    private UnityApi() {
    }

    /**
     * The activity the engine runs in, or null when it has none.
     */
    public static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }
}
