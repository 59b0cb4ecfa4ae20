package com.zendeno.frontend.methodselection;

import com.welneria.compiler.jdk.selection.JdkManager;
import com.welneria.compiler.jdk.selection.JdkSelection;
import com.welneria.compiler.script.ClassSelection;
import com.welneria.compiler.script.ScriptMode;
import com.welneria.framework.gui.masterdetail.panels.ContentElement;
import com.welneria.framework.gui.masterdetail.panels.MasterPanel;
import com.welneria.framework.util.ModificationListener;
import com.zendeno.backend.entries.ScriptConfigBase;
import com.zendeno.backend.entries.ScriptEntry;
import com.zendeno.backend.jdk.JdkType;
import com.zendeno.backend.jre.JreConfigItem;
import com.zendeno.backend.script.ScriptContext;
import com.zendeno.backend.script.ScriptDefinition;
import com.zendeno.frontend.settings.config.scripts.ScriptEditorPanel;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Detail panel that edits the script of the selected entry.
 * 
 * @param <E> method entry class.
 */
public abstract class EditableMethodPanel<E extends ScriptEntry> extends ContentElement<E> {

	private EditableMethodPanel<E>.EditorSubpanel editorPanel;

	public EditableMethodPanel(TableMethodSelector<E> owner) {
		super(owner);
	}

	/**
	 * Return the table method selector panel associated with this panel.
	 * 
	 * @return the table method selector panel associated with this panel.
	 */
	protected TableMethodSelector<E> getEditorOwner() {
		return (TableMethodSelector<E>) super.getMasterPanel();
	}

	/**
	 * Saves the editor text into the entry's script before the base class applies the rest.
	 */
	@Override
	public void applyChanges() {
		editorPanel.save(getEntry().getScript());
		super.applyChanges();
	}

	@Override
	protected void loadEntry() {
		// The base load runs first so getEntry returns the new entry before the context is built
		// from it.
		super.loadEntry();
		ScriptContext referenceModel = ScriptConfigBase.createContext(getEntry(), getEditorOwner().getClassPath(), createSourceCallback(),
				createSourceSelector(), getSelectionMode(), createClassSelection());
		editorPanel.load(getEntry().getScript(), referenceModel);

		// Read-only state is checked again on every load, so it follows the owner's current state.
		editorPanel.setReadOnly(getEditorOwner().isReadOnly());
	}

	/**
	 * Return the JDK selection passed to the script editor.
	 * 
	 * @return the JDK selection.
	 */
	protected abstract JdkSelection<JdkType> createSourceCallback();

	/**
	 * Return the JDK manager passed to the script editor.
	 * 
	 * @return the JDK manager.
	 */
	protected abstract JdkManager<JreConfigItem> createSourceSelector();

	/**
	 * Return the label above the script editor.
	 * 
	 * @return the editor panel header
	 */
	protected abstract String getHeaderLabel();

	/**
	 * Return the class selection used to create the script context.
	 * 
	 * @return the class selection.
	 */
	protected abstract ClassSelection createClassSelection();

	/**
	 * Return the script mode used to create the script context.
	 * 
	 * @return the script mode.
	 */
	protected abstract ScriptMode getSelectionMode();

	@Override
	protected void setupComponents() {
		super.setupComponents();
		// Built during setup, before createContent adds it; any edit marks both this panel and the
		// owner as changed.
		editorPanel = new EditorSubpanel();
		editorPanel.addModificationListener((ModificationListener) () -> {
            fireChanged();
            getEditorOwner().modified();
        });
	}

	@Override
	protected JComponent createContent() {
		JPanel editorContainer = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
		editorContainer.add(editorPanel);
		decorate(editorContainer);
		return editorContainer;
	}

	@Override
	public void dispose() {
		super.dispose();
		editorPanel.dispose();
	}

	@Override
	protected int getPreferredContentHeight() {
		// Adds 16 plus 4 pixels, so a base height of 200 becomes 220.
		return super.getPreferredContentHeight() + 16 + 4;
	}

	public void refreshEditor() {
		editorPanel.refresh();
	}

	@Override
	protected MasterPanel getMasterPanel() {
		return getEditorOwner();
	}

	private class EditorSubpanel extends ScriptEditorPanel<ScriptDefinition> {

		private EditorSubpanel() {
			// Calls the abstract methods of the outer panel, so subclasses must be able to answer
			// them during setup.
			super(getHeaderLabel(), null, createSourceSelector(), createSourceCallback(), getEditorOwner());
		}

		@Override
		public <C extends JComponent> C decorate(C container) {
			return EditableMethodPanel.this.decorate(container);
		}
	}
}
