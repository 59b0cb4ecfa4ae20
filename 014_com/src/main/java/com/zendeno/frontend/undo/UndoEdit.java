/*
 * Empty subtype of AbstractUndoableEdit that serves as the base type for history edits.
 */
package com.zendeno.frontend.undo;

import javax.swing.undo.AbstractUndoableEdit;

public class UndoEdit extends AbstractUndoableEdit
{
	
}
