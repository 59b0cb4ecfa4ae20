// Stand-in for the IDE's modifier names, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

public interface PsiModifier {
    String STATIC = "static";
    String PUBLIC = "public";
    String PRIVATE = "private";
    String ABSTRACT = "abstract";
}
