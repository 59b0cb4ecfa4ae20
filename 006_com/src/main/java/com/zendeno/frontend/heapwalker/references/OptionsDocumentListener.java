/*
 * Selects the "up to" radio button of a PathToRootOptionsPanel whenever the text of the document
 * it listens to changes, so typing a count also picks that option.
 */
package com.zendeno.frontend.heapwalker.references;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class OptionsDocumentListener implements DocumentListener {
    final PathToRootOptionsPanel outer;

    OptionsDocumentListener(PathToRootOptionsPanel outer) {
        this.outer = outer;
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        outer.upToRootsButton.setSelected(true);
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        outer.upToRootsButton.setSelected(true);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        outer.upToRootsButton.setSelected(true);
    }
}
