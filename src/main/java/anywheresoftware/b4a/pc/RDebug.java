package anywheresoftware.b4a.pc;

import java.util.HashMap;

public class RDebug {
	public static class StateHolder {
		private static final HashMap<Object, Object> cache = new HashMap<Object, Object>();

		/**
		 * Called by a code swap before the new data is read.
		 */
		static void clearCache() {
			cache.clear();
		}
	}
}
