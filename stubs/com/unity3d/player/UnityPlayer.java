// Stand-in for Unity's com.unity3d.player.UnityPlayer (the Unity engine is the host program and
// isn't rebuilt here). Only the member the bridge reads: the host sets the current activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
