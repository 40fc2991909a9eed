/*
 * Holds a registry of subs per module, filled from "subs.txt", with each sub's flags, line range,
 * used and assigned variables and called subs. canDelegate looks up a sub of the current device
 * module and decides whether it can run without debugger stepping. When it cannot, the sub's
 * assigned variables are dropped from the per-object already-set sets and, on the first call of a
 * chain, marked as assignable. codeSwap clears the caches and reloads the file, and get finds
 * entries only after loadData has filled modules.
 */
package anywheresoftware.b4a.pc;

import static anywheresoftware.b4a.pc.Debug.deviceModule;
import static anywheresoftware.b4a.pc.Debug.stackLimit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import anywheresoftware.b4a.pc.B4XTypes.B4XClass;
import anywheresoftware.b4a.pc.B4XTypes.PCClass;
import anywheresoftware.b4a.pc.B4XTypes.SubName;
import anywheresoftware.b4a.pc.RDebug.StateHolder;

public class RapidSub {
	/**
	 * Maps a module to the object whose already-set set in alreadySetVars is updated for that
	 * module's variables.
	 */
	public static final HashMap<B4XClass, Object> moduleToObject = new HashMap<B4XClass, Object>();
	public static final HashMap<B4XClass, HashMap<String, RapidSub>> modules = new HashMap<B4XClass, HashMap<String, RapidSub>>();
	public static final HashMap<B4XClass, Class<?>> userClasses = new HashMap<B4XClass, Class<?>>();
	/**
	 * Keyed by the objects from moduleToObject; canDelegate removes a sub's assigned variables
	 * from the matching set, and codeSwap empties the whole map.
	 */
	public static final HashMap<Object, HashSet<RapidVar>> alreadySetVars = new HashMap<Object, HashSet<RapidVar>>();
	public static final HashSet<RapidVar> variablesThatCanBeAssignedInThisCodeChain = new HashSet<RapidSub.RapidVar>();
	public B4XClass module;
	public SubName name;
	public boolean sync;
	public boolean dirty;
	public int startLine;
	public int endLine;
	public int numberOfBreakpoints;
	public final List<RapidVar> usedVars = new ArrayList<RapidVar>();
	public final List<RapidVar> assignedVars = new ArrayList<RapidVar>();
	public final List<RapidSub> callSubs = new ArrayList<RapidSub>();
	public static String packageName;
	public static boolean firstCall;
	public static boolean firstCallIsGood;
	public static boolean disableDebuggerOptimizations;

	public static boolean canDelegate(String sub) {
		RapidSub rs = get(deviceModule, sub);
		// Delegation needs a clean sub, no breakpoints in it and a stack limit of zero.
		boolean canDelegate = !rs.dirty && rs.numberOfBreakpoints == 0 && stackLimit == 0;
		// With optimizations disabled, the direct callees are also checked for breakpoints; only
		// one level is checked, not callees of callees.
		if (canDelegate && disableDebuggerOptimizations) {
			for (RapidSub called : rs.callSubs)
				if (called.numberOfBreakpoints > 0) {
					canDelegate = false;
					break;
				}
		}
		System.out.println(deviceModule + ": " + sub + " can delegate? " + canDelegate);
		if (canDelegate == false) {
			for (RapidVar rv : rs.assignedVars)  {
				Object target = moduleToObject.get(rv.module);
				HashSet<RapidVar> set = alreadySetVars.get(target);
				if (set != null) {
					set.remove(rv);
				}
				// Only the first call of a code chain records variables as assignable; later
				// non-delegating calls just clear them from the sets.
				if (firstCall)
					variablesThatCanBeAssignedInThisCodeChain.add(rv);
				
			}
		}
		updateFirstCallIsGood(rs, canDelegate);
		return canDelegate;
	}
	

	public static void updateFirstCallIsGood(RapidSub rs, boolean canDelegate) {
		if (firstCall) {
			// For example, a first sub that can delegate but has sync set gives false, and any
			// later call leaves the value unchanged.
			firstCallIsGood = canDelegate && !rs.sync;
			firstCall = false;
		}
	}
	public static void codeSwap() {
		StateHolder.clearCache();
		alreadySetVars.clear();
		loadData();
	}
	public static void loadData() {
		BufferedReader br = null;
		try {
			br  = new BufferedReader(
				      new InputStreamReader(new FileInputStream("subs.txt"), "UTF8"));
			packageName = br.readLine();
			// The ClassesManager section is read next from the same reader, so these two header
			// lines must come first.
			disableDebuggerOptimizations = br.readLine().equals("1");
			ClassesManager.readFromFile(br);
			String line;
			// Each sub takes four lines: a header, then used variables, assigned variables and
			// called subs, each as module,name pairs.
			while ((line = br.readLine()) != null) {
				// Header fields are module, sub name, sync flag, dirty flag, start line and end
				// line.
				String[] first = line.split(",");
				RapidSub rs = getAtLoad(new B4XClass(first[0]), first[1]);
				rs.sync = first[2].equals("1");
				rs.dirty = first[3].equals("1");
				rs.startLine = Integer.parseInt(first[4]);
				rs.endLine = Integer.parseInt(first[5]);
				// getAtLoad returns the existing entry on a reload, so the lists are cleared to
				// avoid duplicating old entries.
				rs.usedVars.clear();
				rs.assignedVars.clear();
				rs.callSubs.clear();
				String[] second = br.readLine().split(",");
				// An empty line splits to one element, and the length check skips it; an empty
				// module means the sub's own module, so ",x,Other,y" gives (own,x) and (Other,y).
				for (int i = 0; i < second.length && second.length > 1; i += 2) {
					B4XClass bc;
					if (second[i].length() == 0) 
						bc = rs.module;
					else
						bc = new B4XClass(second[i]);
					RapidVar v = new RapidVar(bc, second[i + 1]);
					rs.usedVars.add(v);
				}
				String[] third = br.readLine().split(",");
				for (int i = 0; i < third.length && third.length > 1; i += 2) {
					B4XClass bc;
					if (third[i].length() == 0) 
						bc = rs.module;
					else
						bc = new B4XClass(third[i]);
					RapidVar v = new RapidVar(bc, third[i + 1]);
					rs.assignedVars.add(v);
				}
				String[] fourth = br.readLine().split(",");
				for (int i = 0; i < fourth.length && fourth.length > 1; i += 2) {
					B4XClass bc;
					if (fourth[i].length() == 0) 
						bc = rs.module;
					else
						bc = new B4XClass(fourth[i]);
					// A callee not yet read is created here as an empty entry and filled in when
					// its own header line appears later.
					RapidSub sub = getAtLoad(bc, fourth[i + 1]);
					rs.callSubs.add(sub);
				}
			}
			br.close();
		} catch (Exception e) {
			if (br != null)
				try {
					br.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			System.out.println(new File("subs.txt").getAbsolutePath());
			throw new RuntimeException(e);
		}
		
	}
	/**
	 * Returns null when the module or the sub has no entry.
	 */
	public static RapidSub get(B4XClass module, String name) {
		HashMap<String, RapidSub> moduleSubs = modules.get(module);
		if (moduleSubs == null)
			return null;
		return moduleSubs.get(name);
	}
	/**
	 * Seeing a module for the first time also records its Java class in userClasses, and this can
	 * throw ClassNotFoundException.
	 */
	private static RapidSub getAtLoad(B4XClass module, String name) throws ClassNotFoundException {
		HashMap<String, RapidSub> moduleSubs = modules.get(module);
		if (moduleSubs == null) {
			moduleSubs = new HashMap<String, RapidSub>();
			modules.put(module, moduleSubs);
			userClasses.put(module, new PCClass(module).getJavaClass());
		}
		RapidSub rs = moduleSubs.get(name);
		if (rs == null) {
			rs = new RapidSub();
			rs.module = module;
			rs.name = new SubName(name);
			moduleSubs.put(name, rs);
		}
		return rs;
	}
	/**
	 * Equality uses module and name, so separately created instances match when removed from the
	 * HashSets.
	 */
	public static class RapidVar {
		public final B4XClass module;
		public final String name;

		public RapidVar(B4XClass module, String name) {
			this.module = module;
			this.name = name;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((module == null) ? 0 : module.hashCode());
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			final RapidVar other = (RapidVar) obj;
			if (module == null) {
				if (other.module != null)
					return false;
			} else if (!module.equals(other.module))
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			return true;
		}

		
	}

	/**
	 * Equality uses module and name only, ignoring flags and lists.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((module == null) ? 0 : module.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		RapidSub other = (RapidSub) obj;
		if (module == null) {
			if (other.module != null) return false;
		} else if (!module.equals(other.module)) return false;
		if (name == null) {
			if (other.name != null) return false;
		} else if (!name.equals(other.name)) return false;
		return true;
	}
	
}
