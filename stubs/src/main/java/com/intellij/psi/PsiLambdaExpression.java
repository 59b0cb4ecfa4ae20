// Stand-in for the IDE's lambda expression element, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

public interface PsiLambdaExpression extends NavigatablePsiElement {
    PsiType getFunctionalInterfaceType();
}
