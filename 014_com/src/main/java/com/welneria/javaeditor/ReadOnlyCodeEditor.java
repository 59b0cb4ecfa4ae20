/*
 * Sets up a CodeEditor for display only, with Java token marking fed by getKeywords and with
 * editing, caret, line numbers, virtual space and line highlight turned off.
 */
package com.welneria.javaeditor;

import com.jidesoft.editor.CodeEditor;

import java.util.Collections;
import java.util.List;

public class ReadOnlyCodeEditor extends CodeEditor {

	public ReadOnlyCodeEditor() {
		setTokenMarker(new JavaKeywords(getKeywords()));
		setEditable(false);
		setLineNumberVisible(false);
		setVirtualSpaceAllowed(false);
		setCaretVisible(false);
		setHorizontalScrollBarPolicy(0);
		setVerticalScrollBarPolicy(0);
		setLineHighlight(false);
	}

	protected List<String> getKeywords() {
		return Collections.emptyList();
	}

}
