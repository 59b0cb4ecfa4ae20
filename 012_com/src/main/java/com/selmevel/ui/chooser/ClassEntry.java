/*
 * Names a class found in a class source together with the location that source uses to read it
 * back. It also checks that the class file really declares the class its location implies.
 */
package com.selmevel.ui.chooser;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class ClassEntry {
	private AbstractClassSource source;
	private String location;
	private String className;
	
	public ClassEntry(AbstractClassSource source, String location, String className) {
		this.source = source;
		this.location = location;
		// Path separators become dots, so com/x/Foo is stored as com.x.Foo.
		this.className = className.replace('/', '.').replace('\\', '.');
	}
	
	public AbstractClassSource getSource() {
		return source;
	}
	
	public String getLocation() {
		return location;
	}
	
	public String getClassName() {
		return className;
	}
	
	public ClassFile readClass() throws IOException, InvalidByteCodeException {
		return source.loadClassFile(location);
	}
	
	public String toString() {
		return getClassName();
	}
	
	// true if the class file declares the class name implied by its location
	public boolean matchesName() {
		try {
			// Both names become segment lists, and any failure to read or parse the class counts
			// as a mismatch.
			return splitName(getClassName()).equals(splitName(
					readClass().getThisClassName()));
		} catch (Exception e) {
			return false;
		}
	}

	private List<String> splitName(String name) {
		return new LinkedList<String>(Arrays.asList(name.replace('.', '/').split("/")));
	}

}
