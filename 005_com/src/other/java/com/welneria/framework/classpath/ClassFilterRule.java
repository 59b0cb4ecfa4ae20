/*
 * Matches a parsed class file against one named class, as its direct superclass or as an interface
 * it implements. The constructor turns the dotted class name into its internal slash form once,
 * and matches compares that form with names read from the class file. For interfaces, matches
 * follows each interface found on the given class path and checks the interfaces it extends. The
 * static helpers build lists of rules, and ofChecked also checks each rule's target type before
 * building the list.
 */
package com.welneria.framework.classpath;

import com.welneria.framework.localization.Messages;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class ClassFilterRule<C> {
    public enum RuleKind {
        SUPERCLASS(Messages.getString("class.filter.rule.superclass")),
        INTERFACE(Messages.getString("class.filter.rule.interface"))
        ;
        private final String label;

        RuleKind(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
        
    }

    private Class<? extends C> targetClass;
    private String className;
    private String internalName;
    private RuleKind ruleKind;
    
    public static List<ClassFilterRule> of(ClassFilterRule... rules) {
        return Arrays.asList(rules);
    }
    
    /**
     * Throws a ClassCastException naming the first rule whose target class cannot be assigned to
     * targetClass, so the returned list holds only compatible rules.
     */
    public static <C> List<ClassFilterRule<? extends C>> ofChecked(Class<C> targetClass,
            ClassFilterRule... rules) {
        for (var rule : rules) {
            Class<?> uncheckedClass = rule.getTargetClass();
            if (!targetClass.isAssignableFrom(uncheckedClass))
                throw new ClassCastException(uncheckedClass.getName());
        }
        return Arrays.asList(rules);
    }
    
    public static <C> ClassFilterRule<C> create(Class<? extends C> targetClass, RuleKind ruleKind) {
        return new ClassFilterRule(targetClass, ruleKind);
    }

    public ClassFilterRule(Class<? extends C> targetClass, RuleKind ruleKind) {
        this.targetClass = targetClass;
        this.className = targetClass.getName();
        this.ruleKind = ruleKind;
        // For java.lang.Runnable this gives java/lang/Runnable, the form the class file uses.
        this.internalName = className.replace('.', '/');
    }

    public String getClassName() {
        return className;
    }

    public Class<? extends C> getTargetClass() {
        return targetClass;
    }

    public RuleKind getKind() {
        return ruleKind;
    }
    
    /**
     * A null class file never matches, which also ends the recursion when an interface cannot be
     * read.
     */
    public boolean matches(ClassFile cf, ClasspathEntry cp) throws IOException {
        if (cf == null)
            return false;
        
        try {
            switch(ruleKind) {
                case SUPERCLASS:
                    // Checks only the direct superclass; inherited superclasses are not followed.
                    return cf.getSuperClassName().equals(internalName);
                case INTERFACE:
                {
                    for (int nameIndex : cf.getInterfaces()) {
                        String name = cf.getConstantPoolEntryName(nameIndex);
                        if (name.equals(internalName))
                            return true;
                        // If an interface does not match directly, its own class file is loaded
                        // and checked with the same rule, so interfaces it extends also count;
                        // names missing from the class path are skipped.
                        ClassEntry baseClass = cp.findClass(name);
                        if (baseClass != null) {
                            ClassFile baseClassFile = baseClass.getClasspathEntry()
                                    .readClassFile(name + ".class");
                            if (matches(baseClassFile, cp))
                                return true;
                        }
                    }
                    return false;
                }
                default:
                    throw new AssertionError(ruleKind);
            }
        }
        catch (InvalidByteCodeException ex) {
            return false;
        }
    }
}
