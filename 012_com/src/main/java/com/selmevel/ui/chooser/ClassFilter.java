/*
 * Accepts a class entry when its class file can be read and it matches one of the rules, directly
 * or through a superclass. Its declared name must also match its location, and it must not be
 * abstract.
 */
package com.selmevel.ui.chooser;

import java.io.IOException;
import java.util.List;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class ClassFilter implements ClassAcceptor {

	private FoundClassesDialog source;
	private List<ClassRelation> rules;

	public ClassFilter(FoundClassesDialog source, List<ClassRelation> rules) {
		this.rules = rules;
		this.source = source;
	}

	public boolean accept(ClassEntry entry) throws IOException {
		ClassFile cf;
		// An unreadable class is rejected rather than stopping the scan.
		try {
			cf = entry.readClass();
		} catch (Exception e) {
			return false;
		}
		
		try {
			return matchesRules(cf) && entry.matchesName() && isConcrete(cf);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean isConcrete(ClassFile cf) {
		// 0x400 is the ACC_ABSTRACT class access flag
		return (cf.getAccessFlags() & 0x400) == 0;
	}

	/**
	 * Tries every rule on this class, then repeats on its superclass as found through the dialog's
	 * source. The walk ends with false at a superclass under java/ or javax/, or at one that no
	 * source finds.
	 */
	private boolean matchesRules(ClassFile cf) throws IOException {
		if (cf == null)
			return false;

		ClassSource classSource = source.getSource();
		for (ClassRelation rule : rules) {
			if (rule.matches(cf, classSource))
				return true;
		}
		try {
			String superClassName = cf.getSuperClassName();
			if (superClassName.startsWith("java/")
					|| superClassName.startsWith("javax/"))
				return false;
			ClassEntry find = source.getSource().findClass(superClassName);
			if (find == null)
				return false;
			return matchesRules(find.getSource().loadClassFile(
					superClassName + ".class"));
		} catch (InvalidByteCodeException e) {
			return false;
		}
	}
}
