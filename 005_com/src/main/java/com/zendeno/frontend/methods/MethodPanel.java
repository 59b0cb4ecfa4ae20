/*
 * A settings page that edits a list of method specs through a MethodEditorPanel table. The
 * constructor builds the table through the subclass factory and then lays out the heading, the
 * title and the table. onActivate loads the model's methods into the table, and applyChanges
 * writes the table's entries back to the model.
 */
package com.zendeno.frontend.methods;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.HtmlLabel;
import com.zendeno.b.a.signature.AbstractMethodList;
import com.zendeno.b.a.signature.MethodSpec;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.methodselect.MethodEditorHost;
import com.zendeno.frontend.methodselect.MethodEditorPanel;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.frontend.panels.SettingsView;

import javax.swing.Icon;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public abstract class MethodPanel<T extends MethodSpec> extends SettingsView implements MethodEditorHost {
	private MethodEditorPanel<T> table;
	
	protected abstract String getTitle();
	
	protected abstract Icon getIcon();
	
	protected abstract AbstractMethodList<T> getModel();
	
	protected abstract MethodEditorPanel<T> createTable();
	
	protected abstract String getHeading();
	
	protected abstract String getDescription();
	
	protected MethodPanel(SettingsHost owner) {
		super(owner);

		// initTable and buildLayout run inside the superclass-chain constructor, so the abstract
		// getters and createTable are called before any subclass instance fields are assigned.
		initTable();
		
		buildLayout();
	}

	protected void initTable() {
		table = createTable();
	}

	protected void buildLayout() {
		// One growing column and two rows: the heading/title row at natural height, an unrelated
		// gap, then the table filling the rest.
		setLayout(new MigLayout("insets 0", "[grow]", "[]unrel[grow]"));
		
		HelpLabel heading = new HelpLabel(HelpLabel.formatHtml(getHeading(), getDescription()));
		heading.setIcon(getIcon());
		add(heading, "split, aligny top, gapright 10");
		add(addNavigationLinks(new HtmlLabel(getTitle())), "growx, wrap");
		add(table, "grow");
	}
	
	protected MethodEditorPanel<T> getTable() {
		return table;
	}

	@Override
	public void onActivate() {
		super.onActivate();
		table.setEntries(getModel().getMethods());
	}

	@Override
	protected boolean applyChanges() {
		// Editing is stopped first so that a value still open in a cell editor is committed before
		// the entries are read back.
		table.stopEditing();
		getModel().setMethods(table.getEntries());
		return true;
	}

	@Override
	public FrontendContext getFrontend() {
		return (FrontendContext)getOwner().getFrontend();
	}

	@Override
	public void setModified(boolean modified) {
		getOwner().setModified(true);
	}
	
}
