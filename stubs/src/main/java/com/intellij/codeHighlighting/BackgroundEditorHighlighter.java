// Stand-in for the IDE's background highlighter, which only the IntelliJ IDEA host supplies.
package com.intellij.codeHighlighting;

public interface BackgroundEditorHighlighter {
}
