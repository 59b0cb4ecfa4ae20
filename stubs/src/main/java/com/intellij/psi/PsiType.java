// Stand-in for the IDE's type of an element, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

public abstract class PsiType {
    public abstract String getCanonicalText();

    /** Whether a value of the given type can be assigned to this type; the stand-in knows no supertypes. */
    public boolean isAssignableFrom(PsiType type) {
        return type != null && getCanonicalText().equals(type.getCanonicalText());
    }

    public boolean equalsToText(String text) {
        return text.equals(getCanonicalText());
    }
}
