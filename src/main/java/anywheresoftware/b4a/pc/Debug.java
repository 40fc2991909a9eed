package anywheresoftware.b4a.pc;

import anywheresoftware.b4a.pc.B4XTypes.B4XClass;

public class Debug {
	/**
	 * The module whose code runs on the device now.
	 */
	public static B4XClass deviceModule;
	public static int stackLimit;
}
