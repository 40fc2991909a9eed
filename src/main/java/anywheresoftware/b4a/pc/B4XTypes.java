package anywheresoftware.b4a.pc;

public class B4XTypes {
	/**
	 * A name that equals another of the same class and text: the base of B4XClass and SubName.
	 */
	abstract static class Named {
		public final String name;

		Named(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			Named other = (Named) obj;
			if (name == null) {
				if (other.name != null) return false;
			} else if (!name.equals(other.name)) return false;
			return true;
		}
	}

	/**
	 * A module of the user's program, known by its name.
	 */
	public static class B4XClass extends Named {
		public B4XClass(String name) {
			super(name);
		}
	}

	/**
	 * A sub of a module, known by its name.
	 */
	public static class SubName extends Named {
		public SubName(String name) {
			super(name);
		}
	}

	/**
	 * The Java class that a module is compiled to.
	 */
	public static class PCClass {
		public final B4XClass module;

		public PCClass(B4XClass module) {
			this.module = module;
		}

		public Class<?> getJavaClass() throws ClassNotFoundException {
			return Class.forName(RapidSub.packageName + "." + module.name);
		}
	}
}
