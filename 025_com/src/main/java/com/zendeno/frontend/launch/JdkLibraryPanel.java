package com.zendeno.frontend.launch;

import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.util.History;
import com.welneria.libraries.config.model.EntryMap;
import com.welneria.libraries.config.model.StatusMap;
import com.welneria.libraries.config.ui.AbstractLibraryPanel;
import com.zendeno.config.general.JavadocEntry;
import com.zendeno.config.types.LibraryKind;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Window;

/**
 * Library panel for choosing which JDK supplies the runtime libraries for code completion and
 * script compilation, with an optional Javadoc location.
 */
public class JdkLibraryPanel extends AbstractLibraryPanel {
	public static final String DESCRIPTION = FrontendMessages.getText("available.jdks.description", "The runtime libraries of the design time JDK are used for code completion and script compilation." +
			"If you configure a Javadoc location, you get context sensitive Javadoc display for standard Java classes.");

	public JdkLibraryPanel(Window owner, EntryMap<JavadocEntry> id2JavadocEntryMap, StatusMap<LibraryKind> libStatusMap, History history) {
		super(owner, id2JavadocEntryMap, libStatusMap, history, null, DESCRIPTION, true);
	}

	@Override
	protected Class<LibraryKind> getKindClass() {
		return LibraryKind.class;
	}

	@Override
	protected String getRowConstraints() {
		// Two rows separated by a paragraph gap, with the second row outside the column grid.
		return "[]para[nogrid]";
	}

	@Override
	protected void addTopComponents() {
		add(new HtmlTextPane(FrontendMessages.getText(
				"scripts.jdk.runtime.library", "The runtime libraries of the configured JDK will be used for code completion and script compilation." +
						"You can configure a default JDK in the general settings.")), "spanx, growx");
		// Only the DEFAULT kind gets a button here.
		add(getKindSelector().createButton(LibraryKind.DEFAULT), "spanx");
	}

	protected LibraryKind getPreferredKind() {
		return LibraryKind.JDK;
	}

	/**
	 * The default kind is the preferred one, JDK, and not the DEFAULT button added above.
	 */
	@Override
	protected Enum getDefaultKind() {
		return getPreferredKind();
	}
}
