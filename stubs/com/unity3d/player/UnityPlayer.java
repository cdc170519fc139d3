// Stand-in for the Unity host's UnityPlayer: only the activity that the plug-in reads.
// The host (here Robolectric with the example or a test) sets it before calling MyGHNative.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	/**
	 * Null until a test assigns it; in Unity the player sets this field itself.
	 */
	public static Activity currentActivity;
}
