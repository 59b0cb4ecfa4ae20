// Stand-in for the IDE's text editor, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.editor;

public interface Editor {
}
