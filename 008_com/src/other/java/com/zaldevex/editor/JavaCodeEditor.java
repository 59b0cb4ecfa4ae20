/*
 * Configures a CodeEditor as a non-editable Java viewer that uses keywords from getTokenKeywords,
 * none by default, with no caret, line numbers, virtual space or line highlight.
 */
package com.zaldevex.editor;

import com.jidesoft.editor.CodeEditor;

import java.util.Collections;
import java.util.List;

/**
 * A read-only Java code editor without line numbers.
 */

public class JavaCodeEditor extends CodeEditor {

  public JavaCodeEditor() {
    setTokenMarker(new JavaTokenMarker(getTokenKeywords()));
    setEditable(false);
    setLineNumberVisible(false);
    setVirtualSpaceAllowed(false);
    setCaretVisible(false);
    setHorizontalScrollBarPolicy(0);
    setVerticalScrollBarPolicy(0);
    setLineHighlight(false);
  }

  protected List<String> getTokenKeywords() {
    return Collections.emptyList();
  }
}
