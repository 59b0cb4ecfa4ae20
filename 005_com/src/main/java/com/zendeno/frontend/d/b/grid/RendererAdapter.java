/*
 * Wraps a SearchCellRenderer. The quick-search state of the base SearchCellRenderer2 decides
 * whether the wrapped renderer gets the search context, while painting and sizing are handed to
 * the wrapped renderer.
 */
package com.zendeno.frontend.d.b.grid;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.welneria.framework.gui.quicksearch.SearchCellRenderer2;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class RendererAdapter extends SearchCellRenderer2 implements RendererProvider {

	private SearchCellRenderer renderer;

	public RendererAdapter(SearchCellRenderer renderer) {
		this.renderer = renderer;
	}
	
	public SearchCellRenderer getDelegate() {
		return renderer;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object raw, boolean selected,
			boolean focus, int row, int column) {
		// The base call comes first because isMatched and getContext are read right after it; a
		// cell that does not match passes null, so an earlier cell's context is not kept.
		super.getTableCellRendererComponent(table, raw, selected, focus, row, column);
		renderer.setSearchContext(isMatched() ? getContext() : null);
		return renderer.getTableCellRendererComponent(table, raw, selected, focus, row, column);
	}
	
	@Override
	public void setBounds(int x, int y, int width, int height) {
		// The wrapped renderer is sized first, and this component copies its resulting bounds.
		renderer.setBounds(x, y, width, height);
		super.setBounds(renderer.getX(), renderer.getY(), renderer.getWidth(), renderer.getHeight());
	}

	@Override
	public TextAppender getAppender() {
		// Null unless the wrapped renderer implements TextAppender.
		return renderer instanceof TextAppender ? (TextAppender) renderer : null;
	}

	@Override
	public TableCellRenderer getRenderer() {
		return renderer;
	}
	
}
