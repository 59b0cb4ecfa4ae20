// Stand-in for the IDE's gutter icon renderer, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.editor.markup;

public abstract class GutterIconRenderer {
    public enum Alignment {
        LEFT, RIGHT, CENTER
    }
}
