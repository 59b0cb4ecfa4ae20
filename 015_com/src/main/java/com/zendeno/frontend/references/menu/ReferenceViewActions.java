/*
 * Declares the contract for a reference view that is switched on or off, attached to and detached
 * from a document view, and told of selection and data changes. It contributes its own action,
 * popup menu items, toolbar items, title and graph panel, and inherits the class info getter.
 * activated does nothing unless an implementation overrides it.
 */
package com.zendeno.frontend.references.menu;

import com.zendeno.frontend.graph.container.GraphContainer;
import com.zendeno.frontend.heap.snapshot.documents.DocumentView;
import com.zendeno.frontend.FrontendContext;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JPopupMenu;

public interface ReferenceViewActions extends ClassInfoProvider
{
	public void setActive(boolean active);

	public void attach(DocumentView documentView);

	public void detach(DocumentView documentView);

	public void onSelectionChanged();

	public void onDataChanged();

	public Action getAction();

	public void addMenuItems(JPopupMenu popup);

	public String getTitle();

	public void setReadOnly(final boolean selected);

	public boolean isAvailable();

	public void addToolbarItems(final Box box);

	public void removeToolbarItems(final Box box);

	default void activated() {};

	public void refreshAll();

	public void close();

	public GraphContainer<FrontendContext> getPanel();
}
