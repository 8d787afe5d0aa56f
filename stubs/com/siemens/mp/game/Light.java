// Stand-in for the Siemens phone's backlight: keeps and prints its state.
package com.siemens.mp.game;

public class Light {

	public static boolean on = true;

	public static void setLightOn() {
		on = true;
		System.out.println("light on");
	}

	public static void setLightOff() {
		on = false;
		System.out.println("light off");
	}
}
