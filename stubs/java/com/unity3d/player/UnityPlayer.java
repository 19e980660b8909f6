// Stand-in for the Unity engine's UnityPlayer: not Unity, just the one field that the plug-in reads.
// The Unity app brings the real class; this one is compiled for the build and the tests and is left
// out of the project's jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The activity that Unity runs in; set by the host (here, the example or a test). */
    public static Activity currentActivity;
}
