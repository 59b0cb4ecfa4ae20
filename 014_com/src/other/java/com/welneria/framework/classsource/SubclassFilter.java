/*
 * Accepts a class entry only if its class file loads, its hierarchy matches one of the given
 * relations, its name is consistent, and it is not abstract. Hierarchy matching tries every
 * relation on the class, then repeats on its superclass found through the dialog's repository. It
 * stops at java/ and javax/ classes or when a superclass cannot be found or read.
 */
package com.welneria.framework.classsource;

import java.io.IOException;
import java.util.List;

import org.gjt.jclasslib.structures.AccessFlag;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class SubclassFilter implements ClassFilter {
	private ClassSearchDialog context;
	private List<? extends ClassRelation> matchers;

	public SubclassFilter(ClassSearchDialog context,
			List<? extends ClassRelation> matchers) {
		this.matchers = matchers;
		this.context = context;
	}

	@Override
	public boolean accept(ClassEntry entry) throws IOException {
		ClassFile cf = null;
		try {
			cf = entry.loadClassFile();
		} catch (Exception e) {
			return false;
		}
		try {
			// The && chain stops at the first failure, so the name and abstract checks run only
			// after a hierarchy match.
			return matchesHierarchy(cf)
					&& entry.isNameConsistent()
					&& isConcrete(cf);
		}catch (IOException e){
			e.printStackTrace();
			return false;
		}
	}

	private boolean isConcrete(ClassFile cf) {
		return !AccessFlag.ABSTRACT.isSet(cf.getAccessFlags());
	}

	private boolean matchesHierarchy(ClassFile cf) throws IOException {
		if (cf == null)
			return false;
		ClassRepository repo = context.getSource();
		for (ClassRelation relation : matchers) {
			if (relation.matches(cf, repo)) {
				return true;
			}
		}
		try {
			String superClass = cf.getSuperClassName();
			if (superClass.startsWith("java/")
					|| superClass.startsWith("javax/"))
				return false;
			ClassEntry entry = context.getSource().findClass(superClass);
			if (entry == null)
				return false;
			return matchesHierarchy(entry.getClassSource().readClassFile(superClass + ".class"));
		}
		catch (InvalidByteCodeException ex) {
			return false;
		}
	}
}
