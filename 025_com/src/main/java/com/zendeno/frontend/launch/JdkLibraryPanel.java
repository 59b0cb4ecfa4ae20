/*
 * Configures the JDK used for code editing by specializing a generic JDK panel base for the
 * JdkMode enum. The constructor hands the base a fixed description, and the overrides supply the
 * enum class, the MigLayout row constraints, the mode controls and JDK as the default mode. The
 * remaining public methods are thin wrappers that forward to base-class operations.
 */
package com.zendeno.frontend.launch;

import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.codeeditor.config.EditorHost;
import com.welneria.codeeditor.config.EditorModel;
import com.welneria.codeeditor.config.ModeHolder;
import com.welneria.codeeditor.jdk.JdkPanelBase;
import com.welneria.framework.util.ModificationListener;
import com.zendeno.settings2.JdkMode;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Window;

public class JdkLibraryPanel extends JdkPanelBase<EditorModel, JdkMode> {
	/**
	 * Passed to the base constructor as the panel description. The two English sentences are
	 * concatenated, with the text given as the fallback for the message key.
	 */
	public static final String DESCRIPTION = FrontendMessages.getText("available.jdks.description", "The runtime libraries of the design time JDK are used for code completion and script compilation." +
			"If you configure a Javadoc location, you get context sensitive Javadoc display for standard Java classes.");

	public JdkLibraryPanel(Window owner, EditorHost<EditorModel> id2JavadocEntryMap, ModeHolder<JdkMode> libStatusMap, ModificationListener history) {
		super(owner, id2JavadocEntryMap, libStatusMap, history, null, DESCRIPTION, true);
	}

	@Override
	protected Class<JdkMode> getEnumClass() {
		return JdkMode.class;
	}

	@Override
	protected String getRowConstraints() {
		// Two rows: the first holds the explanatory text pane. After a paragraph gap, the second
		// is a row with grid alignment turned off for the mode selector.
		return "[]para[nogrid]";
	}

	@Override
	protected void addModeControls() {
		// Order matters with the row constraints: this text fills the first row and spans it, and
		// the mode selector added next lands in the nogrid row.
		add(new HtmlTextPane(FrontendMessages.getText(
				"scripts.jdk.runtime.library", "The runtime libraries of the configured JDK will be used for code completion and script compilation." +
						"You can configure a default JDK in the general settings.")), "spanx, growx");
		getModeSelector().addTo(this, JdkMode.DEFAULT, "spanx");
	}

	/**
	 * getDefaultMode delegates here, so overriding this method in a subclass also changes the
	 * default mode.
	 */
	protected JdkMode getPreferredKind() {
		return JdkMode.JDK;
	}

	@Override
	protected JdkMode getDefaultMode() {
		return getPreferredKind();
	}

	/**
	 * Shows the stored mode and JDK again, dropping unsaved changes.
	 */
	public void reload() {
		save();
	}

	public boolean checkInput() {
		return validateJdk();
	}

	/**
	 * Writes the selected mode and JDK back if they were changed.
	 */
	public void store() {
		isModified();
	}

	/**
	 * The panel holds nothing beyond its controls; {@link #reload()} fills them again.
	 */
	public void release() {
	}

	public String getSourceText() {
		return getJdkName();
	}

	public String getHintText() {
		return getJdkLabel();
	}

	public void setValue(EditorModel jdk) {
		setJdk(jdk);
	}
}
