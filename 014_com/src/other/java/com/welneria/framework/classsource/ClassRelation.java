/*
 * Describes a required relation to a known class, either extending it directly or implementing it
 * as an interface, and tests loaded class files against it. The target's name is kept in both
 * dotted and slash form so it can be compared with names read from bytecode. For interfaces,
 * matches follows each listed interface through the repository and recurses into its class file,
 * so an interface reached through a superinterface also matches.
 */
package com.welneria.framework.classsource;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class ClassRelation<C> {
    public static enum Kind {
        SUPERCLASS("derived from"), INTERFACE("implementing");

        private String label;
        Kind(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    private Class<? extends C> clazz;
    private String name;
    private Kind kind;
    private String internalName;

    public static List<ClassRelation> listOf(ClassRelation ...list) {
        return Arrays.asList(list);
    }

    /**
     * Throws ClassCastException naming the first relation whose target is not a subtype of
     * baseClass; otherwise returns the array as a fixed-size list.
     */
    public static <C> List<ClassRelation<? extends C>> checkedListOf(Class<C> baseClass, ClassRelation ...list) {
        for (ClassRelation rel : list) {
            Class<? extends Object> clazz = rel.getTargetClass();
            if (!baseClass.isAssignableFrom(clazz))
                throw new ClassCastException(clazz.getName());
        }
        return (List)Arrays.asList(list);
    }

    public static <C> ClassRelation<C> of(Class<? extends C> superClass, Kind kind) {
        return new ClassRelation<C>(superClass, kind);
    }

    public ClassRelation(Class<? extends C> clazz, Kind kind) {
        this.clazz = clazz;
        this.name = clazz.getName();
        this.kind = kind;
        // For example, java.util.List becomes java/util/List, the form used for names read from
        // bytecode.
        this.internalName = name.replace('.', '/');
    }

    public String getName() {
        return name;
    }
    public Class<? extends C> getTargetClass() {
        return clazz;
    }
    public Kind getKind() {
        return kind;
    }
    public boolean matches(ClassFile classFile, ClassRepository classPath) throws IOException {
        if (classFile == null)
            return false;
        try {
            switch (kind) {
            case SUPERCLASS:
                // Only the direct superclass counts; a grandparent class does not match.
                return classFile.getSuperClassName().equals(internalName);
            case INTERFACE:
                for (int index: classFile.getInterfaces()) {
                    String className = classFile.getConstantPoolEntryName(index);
                    if (className.equals(internalName))
                        return true;
                    ClassEntry e = classPath.findClassEntry(className);
                    if (e != null) {
                        // The found entry's source is asked for the internal name plus .class, for
                        // example java/util/List.class.
                        ClassFile cf = e.getClassSource().readClassFile(className + ".class");
                        if (matches(cf, classPath))
                            return true;
                    }
                }
                // None of the listed interfaces, direct or inherited, matched.
                return false;
            default:
                throw new AssertionError(kind);
            }
        }
        catch (InvalidByteCodeException e) {
            // Unreadable bytecode counts as no match, while an IOException from reading still
            // propagates.
            return false;
        }
    }
}
