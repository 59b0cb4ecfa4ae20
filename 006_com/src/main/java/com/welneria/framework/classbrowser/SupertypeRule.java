/*
 * Describes one inheritance test, a type paired with a SupertypeKind, and checks class files
 * against it using the type's slash-separated name.
 */
package com.welneria.framework.classbrowser;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/**
 * Rule matching classes that extend or implement a given type.
 */
public class SupertypeRule {
    private Class type;
    private String name;
    private String slashedName;
    private SupertypeKind kind;

    public static List of(SupertypeRule... rules) {
        return Arrays.asList(rules);
    }

    /**
     * Throws ClassCastException, naming the offending type, for the first rule whose type is not
     * assignable to the given type.
     */
    public static List ofChecked(Class type, SupertypeRule... rules) {
        for (SupertypeRule r : rules) {
            Class c = r.getType();
            if (!type.isAssignableFrom(c))
                throw new ClassCastException(c.getName());
        }
        return Arrays.asList(rules);
    }

    public static SupertypeRule create(Class type, SupertypeKind kind) {
        return new SupertypeRule(type, kind);
    }

    public SupertypeRule(Class type, SupertypeKind kind) {
        this.type = type;
        this.name = type.getName();
        this.kind = kind;
        slashedName = name.replace('.', '/');
    }

    public String getName() {
        return name;
    }

    public Class getType() {
        return type;
    }

    public SupertypeKind getKind() {
        return kind;
    }

    public boolean matches(ClassFile cf, ClassSource cfc) throws IOException {
        if (cf == null)
            return false;
        try {
            switch (kind) {
                case SUPERCLASS:
                    // Only the direct superclass is compared; InheritanceFilter walks further up
                    // the chain itself.
                    return cf.getSuperClassName().equals(slashedName);
                case INTERFACE: {
                    int[] ii = cf.getInterfaces();
                    // Each declared interface is compared directly, then looked up in the source
                    // and tested recursively, so that superinterfaces also match. Example: a rule
                    // for java.util.List matches a class implementing a/MyList when a/MyList's own
                    // file lists java/util/List.
                    for (int ic : ii) {
                        String ifc = cf.getConstantPoolEntryName(ic);
                        if (ifc.equals(slashedName))
                            return true;
                        ClassEntry ce = cfc.findClass(ifc);
                        if (ce != null) {
                            // Reads the interface through its location, using the slashed name
                            // plus .class, for example a/MyList.class.
                            ClassFile cf2 = ce.getLocation().readClassFile(ifc + ".class");
                            if (matches(cf2, cfc))
                                return true;
                        }
                    }
                    return false;
                }
                default:
                    throw new AssertionError(kind);
            }
        } catch (InvalidByteCodeException ibce) {
            // Malformed bytecode counts as no match.
            return false;
        }
    }
}
