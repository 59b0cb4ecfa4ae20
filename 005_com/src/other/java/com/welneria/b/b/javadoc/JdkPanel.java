/*
 * Concrete JDK panel whose kinds are the JdkMode constants, with JDK as the default kind that
 * enables the JDK combo. It first adds a full-width RUNTIME_JRE button, or an AUTO button when
 * isAutoModeOffered returns true in a subclass. The header help text joins a localized label with
 * the given info text.
 */
package com.welneria.b.b.javadoc;

import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.JavadocConfig;
import com.welneria.b.b.settings.JdkMode;
import com.welneria.b.b.settings.SettingsHolder;
import com.welneria.framework.listener.ModifiedListener;
import com.welneria.codeeditor.EditorMessages;

import java.awt.Window;

public class JdkPanel<C extends JavadocConfig> extends BaseJdkPanel<C, JdkMode> {
	private String infoText;
	public JdkPanel(Window owner, SettingsHolder<C> settings,
			EnumSelector<JdkMode> kindSelection,
			ModifiedListener modificationListener,
			String infoText,
			String hint,
			String title) {
		// build is deferred until infoText is stored, because layout calls getHeaderText, which
		// reads it.
		super(owner, settings, kindSelection, modificationListener, hint, title, false);
		this.infoText = infoText;
		build();
	}
	@Override
	protected Class<JdkMode> getEnumClass() {
		return JdkMode.class;
	}
	
	@Override
	protected String getGridStyle() {
		// With no grid the row's components flow one after another.
		return "[nogrid]";
	}
	
	@Override
	protected void addKindSelector() {
		// Spans the whole row, placing this button on its own line above the default kind's row.
		getKindCombo().addButton(this, isAutoModeOffered() ? JdkMode.AUTO : JdkMode.RUNTIME_JRE, "spanx|"); //$NON-NLS-1$
	}
	
	@Override
	protected String getHeaderText() {
		return getInfoLabel();
	}

	protected JdkMode getJdkMode() {
		return JdkMode.JDK;
	}

	/**
	 * Returns false here, so the AUTO button appears only in subclasses that override this.
	 */
	protected boolean isAutoModeOffered() {
		return false;
	}

	private String getInfoLabel() {
		return EditorMessages.getString("jdk.config.info.label") + " " + infoText; //$NON-NLS-1$
	}
	
	@Override
	protected JdkMode getDefaultKind() {
		return getJdkMode();
	}
}
