// Stand-in for the IDE's type of an element, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

public abstract class PsiType {
    public abstract String getCanonicalText();

    public boolean equalsToText(String text) {
        return text.equals(getCanonicalText());
    }
}
