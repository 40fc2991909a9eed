/*
 * Tests how RapidSub loads subs.txt, looks up subs, decides delegation and reloads on a code swap.
 * Each test writes subs.txt to the working directory and reads it back. RapidSub's maps and flags
 * are static and outlive a test, so reset clears them first. The file holds the package name, a
 * flag line, the class count and names, then four lines per sub: a header of module, name, sync,
 * dirty, start and end line; used variables; assigned variables; called subs.
 */
package anywheresoftware.b4a.pc;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import anywheresoftware.b4a.pc.B4XTypes.B4XClass;
import anywheresoftware.b4a.pc.RapidSub.RapidVar;

/**
 * Modules RapidSubTest and Debug resolve to classes of this package. The subs: clean assigns a
 * and calls Debug's other; dirty assigns a; synced is sync.
 */
public class RapidSubTest {
	static final B4XClass A = new B4XClass("RapidSubTest"), B = new B4XClass("Debug");
	static final String SUBS = "1\nDebug\nRapidSubTest,clean,0,0,3,5\n,a,Debug,b\n,a\nDebug,other\n"
			+ "Debug,other,1,1,7,9\n\n\n\nRapidSubTest,dirty,0,1,1,2\n\n,a\n\n"
			+ "RapidSubTest,synced,1,0,1,2\n\n\n\n";

	static void write(String flag, String subs) throws IOException {
		FileOutputStream out = new FileOutputStream("subs.txt");
		// The first two lines are the package name, which becomes RapidSub.packageName, and the
		// flag line that sets disableDebuggerOptimizations.
		out.write(("anywheresoftware.b4a.pc\n" + flag + "\n" + subs).getBytes("UTF8"));
		out.close();
	}

	@Before
	public void reset() {
		// Deleting the file makes the first loadData in loadFailsWithoutFileOrModuleClass fail for
		// lack of data.
		new File("subs.txt").delete();
		RapidSub.modules.clear();
		RapidSub.userClasses.clear();
		RapidSub.moduleToObject.clear();
		RapidSub.alreadySetVars.clear();
		RapidSub.variablesThatCanBeAssignedInThisCodeChain.clear();
		RapidSub.firstCall = false;
		// Subs named by canDelegate are looked up in this device module.
		Debug.deviceModule = A;
		Debug.stackLimit = 0;
	}

	@Test
	public void loadReadsHeaderSubsAndClasses() throws IOException {
		write("1", SUBS);
		RapidSub.loadData();
		assertEquals("anywheresoftware.b4a.pc", RapidSub.packageName);
		assertTrue(RapidSub.disableDebuggerOptimizations);
		RapidSub clean = RapidSub.get(A, "clean"), other = RapidSub.get(B, "other");
		assertFalse(clean.sync || clean.dirty);
		assertTrue(other.sync && other.dirty);
		assertEquals(3, clean.startLine);
		assertEquals(5, clean.endLine);
		assertEquals(Arrays.asList(new RapidVar(A, "a"), new RapidVar(B, "b")), clean.usedVars);
		assertEquals(Arrays.asList(new RapidVar(A, "a")), clean.assignedVars);
		assertSame(other, clean.callSubs.get(0));
		assertEquals(RapidSubTest.class, RapidSub.userClasses.get(A));
		write("yes", SUBS);
		RapidSub.loadData();
		assertFalse(RapidSub.disableDebuggerOptimizations);
	}

	@Test
	public void loadFailsWithoutFileOrModuleClass() throws IOException {
		// The first pass runs with no file; the second with a module NoSuchClass that has no class
		// in the package. loadData must throw RuntimeException both times.
		for (int i = 0; i < 2; i++) {
			try {
				RapidSub.loadData();
				fail();
			} catch (RuntimeException expected) {
			}
			write("0", "0\nNoSuchClass,s,0,0,1,2\n\n\n\n");
		}
	}

	@Test
	public void getGivesNullForUnknownModuleOrSub() throws IOException {
		write("0", SUBS);
		RapidSub.loadData();
		assertNull(RapidSub.get(new B4XClass("Other"), "clean"));
		assertNull(RapidSub.get(A, "none"));
	}

	@Test
	public void canDelegateFollowsTheRules() throws IOException {
		write("0", SUBS);
		RapidSub.loadData();
		Object target = new Object();
		RapidSub.moduleToObject.put(A, target);
		HashSet<RapidVar> set = set(new RapidVar(A, "a"));
		RapidSub.alreadySetVars.put(target, set);
		RapidSub.get(B, "other").numberOfBreakpoints = 1;
		RapidSub.firstCall = true;
		// With target's set holding a, clean is still delegated even though the sub it calls,
		// other, has a breakpoint.
		assertTrue(RapidSub.canDelegate("clean"));
		assertTrue(RapidSub.firstCallIsGood);
		// dirty is refused, and the refusal empties target's already-set variables.
		assertFalse(RapidSub.canDelegate("dirty"));
		assertTrue(set.isEmpty());
		assertTrue(RapidSub.variablesThatCanBeAssignedInThisCodeChain.isEmpty());
		assertTrue(RapidSub.firstCallIsGood);

		RapidSub.firstCall = true;
		RapidSub.disableDebuggerOptimizations = true;
		// Once optimizations are disabled, clean is refused and the variable it assigns lands in
		// the chain set.
		assertFalse(RapidSub.canDelegate("clean"));
		assertFalse(RapidSub.firstCallIsGood);
		assertEquals(set(new RapidVar(A, "a")), RapidSub.variablesThatCanBeAssignedInThisCodeChain);

		// synced is refused while it has a breakpoint or while stackLimit is 1, and delegated only
		// when both are zero.
		RapidSub.get(A, "synced").numberOfBreakpoints = 1;
		assertFalse(RapidSub.canDelegate("synced"));
		RapidSub.get(A, "synced").numberOfBreakpoints = 0;
		Debug.stackLimit = 1;
		assertFalse(RapidSub.canDelegate("synced"));
		Debug.stackLimit = 0;
		RapidSub.firstCall = true;
		assertTrue(RapidSub.canDelegate("synced"));
		assertFalse(RapidSub.firstCallIsGood);
	}

	static HashSet<RapidVar> set(RapidVar... vars) {
		return new HashSet<RapidVar>(Arrays.asList(vars));
	}

	@Test
	public void codeSwapRefillsTheSameSubs() throws IOException {
		write("0", SUBS);
		RapidSub.loadData();
		RapidSub clean = RapidSub.get(A, "clean");
		RapidSub.alreadySetVars.put(new Object(), set(new RapidVar(A, "a")));
		write("0", "0\nRapidSubTest,clean,1,1,4,8\n,c\n\n\n");
		RapidSub.codeSwap();
		assertSame(clean, RapidSub.get(A, "clean"));
		assertTrue(clean.sync && clean.dirty);
		assertEquals(8, clean.endLine);
		assertEquals(Arrays.asList(new RapidVar(A, "c")), clean.usedVars);
		assertTrue(clean.assignedVars.isEmpty() && clean.callSubs.isEmpty());
		assertTrue(RapidSub.alreadySetVars.isEmpty());
	}
}
