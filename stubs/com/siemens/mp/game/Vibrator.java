// Stand-in for the Siemens phone's vibrator: keeps and prints its last call.
package com.siemens.mp.game;

public class Vibrator {

	public static int last = 0; // ms of the last vibration

	public static void triggerVibrator(int ms) {
		last = ms;
		System.out.println("vibrate " + ms + " ms");
	}
}
