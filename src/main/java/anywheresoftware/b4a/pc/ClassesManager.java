package anywheresoftware.b4a.pc;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import anywheresoftware.b4a.pc.B4XTypes.B4XClass;

public class ClassesManager {
	static final ArrayList<B4XClass> classes = new ArrayList<B4XClass>();

	/**
	 * Reads the class data of subs.txt: the number of classes, then one class name a line. Each
	 * read replaces the names kept before, and leaves the reader on the first sub line.
	 */
	static void readFromFile(BufferedReader br) throws IOException {
		classes.clear();
		int count = Integer.parseInt(br.readLine());
		for (int i = 0; i < count; i++)
			classes.add(new B4XClass(br.readLine()));
	}
}
