package example;

import anywheresoftware.b4a.pc.B4XTypes.B4XClass;
import anywheresoftware.b4a.pc.Debug;
import anywheresoftware.b4a.pc.RapidSub;

/**
 * The Main module of a small user program whose subs subs.txt describes: add is clean, reset is
 * dirty and showTotal gets a breakpoint here. It loads the sub table and asks which subs may be
 * delegated.
 */
public class Main {
	public static void main(String[] args) {
		RapidSub.loadData();
		Debug.deviceModule = new B4XClass("Main");
		RapidSub.get(Debug.deviceModule, "showTotal").numberOfBreakpoints = 1;
		for (String sub : new String[] { "add", "reset", "showTotal" })
			RapidSub.canDelegate(sub);
	}
}
