/*
 * Accepts concrete classes that match any supertype rule, either directly or through a superclass
 * that the dialog's current locator can find. The entry's name must also agree with the name in
 * its class file.
 */
package com.welneria.framework.classbrowser;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/**
 * Simple filter driven by a set of supertype rules.
 */
public class InheritanceFilter implements ClassFilter {
    private ClassSearchDialog dialog;
    private List filters;

    public InheritanceFilter(ClassSearchDialog dialog, List filters) {
        this.filters = filters;
        this.dialog = dialog;
    }

    @Override
    public boolean accepts(ClassEntry ce) throws IOException {
        ClassFile cf;
        try {
            cf = ce.readClassFile();
        } catch (Exception e1) {
            return false;
        }
        try {
            return matchesFilters(cf) && ce.matchesClassName() && isConcrete(cf);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isConcrete(ClassFile cf) {
        // not abstract
        return (cf.getAccessFlags() & 0x400) == 0;
    }

    private boolean matchesFilters(ClassFile cf) throws IOException {
        if (cf == null)
            return false;
        // Superclasses are looked up in the source set by the dialog's most recent findClass call.
        ClassSource cfc = dialog.getLocator();
        for (Iterator it = filters.iterator(); it.hasNext();)
            if (((SupertypeRule) it.next()).matches(cf, cfc))
                return true;
        try {
            String superClassName = cf.getSuperClassName();
            // The walk stops at java and javax classes and at superclasses the source cannot find.
            // Example: with a SUPERCLASS rule for Base, C extends B extends Base fails at C, then
            // the filter finds and reads B and matches there.
            if (superClassName.startsWith("java/") || superClassName.startsWith("javax/"))
                return false;
            ClassEntry ce = dialog.getLocator().findClass(superClassName);
            if (ce == null)
                return false;
            return matchesFilters(ce.getLocation().readClassFile(superClassName + ".class"));
        } catch (InvalidByteCodeException ibce) {
            return false;
        }
    }
}
