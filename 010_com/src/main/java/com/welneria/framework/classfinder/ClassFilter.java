/*
 * Describes one class-selection rule and tests parsed class files against it. A rule pairs a
 * target type with whether that type must be the direct superclass or an implemented interface.
 * Class files store names in slash-separated form, so the constructor precomputes resourceName
 * from the type's dotted name. Interface matching walks upward through the ClassSource, loading
 * each listed interface's class file and testing it recursively.
 */
package com.welneria.framework.classfinder;

import com.welneria.framework.localization.Messages;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class ClassFilter<C> {
	private Class<? extends C> type;
	private String className;
	private String resourceName;
	private FilterRule rule;
	
	public static enum FilterRule {
		SUPERCLASS(Messages.getString("class.filter.rule.superclass")),
		INTERFACE(Messages.getString("class.filter.rule.interface"));
		
		private final String description;
		
		private FilterRule(String dispName) {
			description = dispName;
		}
		
		public String getDescription() {
			return description;
		}
	}
	
	/**
	 * Unchecked, raw variant.
	 */
	@SafeVarargs
	public static List<ClassFilter> listOf(ClassFilter... filters) {
		return Arrays.asList(filters);
	}
	
	/**
	 * Provide a type-safe variant to {@link #listOf(ClassFilter...)}
	 */
	@SuppressWarnings("unchecked")
	@SafeVarargs
	public static <C> List<ClassFilter<? extends C>> checkedList(Class<C> multipleOf, ClassFilter<?>... filters) {
		// Each filter's type must be assignable to multipleOf. For example, a filter on Integer
		// passes for Number, but one on String throws ClassCastException naming String. The
		// unchecked cast is made only after every filter passes.
		for (ClassFilter<?> filter : filters) {
			Class<?> type = filter.getType();
			if (!multipleOf.isAssignableFrom(type)) {
				throw new ClassCastException(type.getName());
			}
		}
		return Arrays.asList((ClassFilter<? extends C>[]) filters);
	}
	
	public static <C> ClassFilter<C> of(Class<? extends C> type, FilterRule rule) {
		return new ClassFilter<C>(type, rule);
	}
	
	public ClassFilter(Class<? extends C> type, FilterRule rule) {
		this.type = type;
		this.className = type.getName();
		this.rule = rule;
		// For example java.util.List becomes java/util/List, the form used inside class files.
		this.resourceName = className.replace('.', '/');
	}
	
	public String getClassName() {
		return className;
	}
	
	public Class<? extends C> getType() {
		return type;
	}
	
	public FilterRule getRule() {
		return rule;
	}

	public boolean matchesClass(ClassFile classFile, ClassSource src) throws IOException {
		// A null class file, such as one that could not be read, never matches.
		if (classFile == null) {
			return false;
		}
		try {
			switch(rule) {
			case SUPERCLASS:
				// Only the direct superclass is compared; ancestors further up are not examined.
				return classFile.getSuperClassName().equals(resourceName);
			case INTERFACE: {
				int[] ifTypeIndices = classFile.getInterfaces();
				for (int typeIndex : ifTypeIndices) {
					String typeName = classFile.getConstantPoolEntryName(typeIndex);
					if (typeName.equals(resourceName)) {
						return true;
					} else {
						// With no direct match, the interface is resolved through src and its own
						// interfaces are tested with this same rule.
						ClassReference superCls = src.findClass(typeName);
						if (superCls != null) {
							ClassFile content = superCls.getSource().readClassFile(typeName + ".class");
							if (matchesClass(content, src)) {
								return true;
							}
						}
					}
				}
				return false;
			}
			default:
				throw new MatchException(null, null); // unreachable
			}
		} catch (InvalidByteCodeException ibce) {
			return false;
		}
	}
}
