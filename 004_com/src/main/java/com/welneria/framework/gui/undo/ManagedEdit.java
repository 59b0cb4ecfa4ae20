package com.welneria.framework.gui.undo;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * Base type for the edits kept by an UndoHistory.
 */
public class ManagedEdit extends AbstractUndoableEdit {}
