/*
 * Gives a cell renderer and, when there is one, its text appender.
 */
package com.zendeno.frontend.d.b.grid;

import javax.swing.table.TableCellRenderer;

public interface RendererProvider {

	TextAppender getAppender();
	TableCellRenderer getRenderer();
	
}
