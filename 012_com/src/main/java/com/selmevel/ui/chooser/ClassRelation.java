/*
 * Describes one required relation to a given type, either having it as direct superclass or
 * implementing it. It tests a parsed class file against that relation using internal
 * slash-separated names.
 */
package com.selmevel.ui.chooser;

import java.io.IOException;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class ClassRelation {
	private String className;
	private String internalName;
	private RelationKind kind;
	
	public ClassRelation(Class<?> superClass, RelationKind kind) {
		this.className = superClass.getName();
		this.kind = kind;
		// Converts to internal form as class files store names, so java.util.List becomes
		// java/util/List.
		this.internalName = className.replace('.', '/');
	}
	
	public String getClassName() {
		return className;
	}
	
	public RelationKind getKind() {
		return kind;
	}

	public boolean matches(ClassFile cf, ClassSource source) throws IOException {
		if (cf == null)
			return false;
		
		try {
			switch (kind) {
			case SUPERCLASS:
				return cf.getSuperClassName().equals(internalName);
	
			case INTERFACE:
				int[] interfaces = cf.getInterfaces();
				for (int index : interfaces) {
					String interfaceName = cf.getConstantPoolEntryName(index);
					if (interfaceName.equals(internalName))
						return true;
					// A direct interface that the source can find is searched recursively and its
					// result returned at once, so later interfaces are not examined.
					ClassEntry find = source.findClass(interfaceName);
					if (find != null) {
						return matches(find.getSource().loadClassFile(
								interfaceName + ".class"), source);
					}
				}
				return false;
	
			default:
				// Reached only by a RelationKind constant that has no case here.
				throw new AssertionError(kind);
			}
			
		} catch (InvalidByteCodeException e) {
			return false;
		}
	}

	public enum RelationKind {
		SUPERCLASS("derived from"),
		INTERFACE("implementing");
		
		private String description;

		private RelationKind(String description) {
			this.description = description;
		}
		
		public String getDescription() {
			return description;
		}
	}
}
