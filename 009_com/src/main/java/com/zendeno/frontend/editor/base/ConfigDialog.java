/*
 * Wizard dialog base for editing one ConfigItem; each constructor sets only one of editor context
 * or frontend. From whichever is present, it derives the settings and model sources, event names,
 * session config and frontend. It keeps two flags: dirty turns true on any property change event,
 * while modified changes only through setModified, and ListEditorPanel reads both after open.
 * Before showing, it uses the owner set by setOwner as its parent window; after hiding, it clears
 * that owner and brings the window to the front.
 */
package com.zendeno.frontend.editor.base;

import com.welneria.codeeditor.model.ElementSource;
import com.welneria.codeeditor.model.TypeSource;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.wizard.WizardCallback;
import com.welneria.framework.wizard.WizardDialog;
import com.welneria.framework.wizard.WizardFrame;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.dialogs.EditorContext;
import com.zendeno.frontend.dialogs.editor.common.ConfigHost;
import com.zendeno.frontend.view.FrontendView;
import com.zendeno.model.ConfigItem;
import com.zendeno.model.FilterDefinition;
import com.zendeno.model.ProbeData;
import com.zendeno.model.SessionConfig;
import com.zendeno.model.SessionSource;
import com.zendeno.profiling.options.SessionJdkMode;
import com.zendeno.model.settings.SettingsItem;

import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public abstract class ConfigDialog<C extends ConfigItem> extends WizardDialog implements WizardCallback, SessionSource, ProbeData, ConfigHost, PropertyChangeListener {

	//~ Static fields/initializers ---------------------------------------------

	private static final int DEFAULT_WIDTH = 700;
	private static final int DEFAULT_HEIGHT = 500;

	//~ Instance fields --------------------------------------------------------

	/**
	 * Editor context; null if the dialog was created for a frontend.
	 */
	private EditorContext context;
	/**
	 * Frontend; null if the dialog was created for an editor context.
	 */
	private FrontendFrame frontend;

	private AppFrame owner;

	/**
	 * modifiedFlag changes only through setModified; dirtyFlag turns true on any property change
	 * event and can also be set through setDirty.
	 */
	private boolean modifiedFlag = false;
	private boolean dirtyFlag = false;

	private ElementSource<SettingsItem> settingsSource;
	private TypeSource<SessionJdkMode> modelSource;

	//~ Constructors -----------------------------------------------------------

	protected ConfigDialog(EditorContext editorContext) {
		super(null, "");

		context = editorContext;

		initSources();
	}

	protected ConfigDialog(FrontendFrame frontend) {
		super(null, "");

		this.frontend = frontend;

		initSources();
	}

	//~ Abstract Methods -------------------------------------------------------

	public abstract void applyConfig(C config);

	public abstract C getConfig();

	//~ Methods ----------------------------------------------------------------

	@Override
	protected boolean blocksOwner() {
		return false;
	}

	private void initSources() {
		if (context != null) {
			// With a context, both sources come from that context's session.
			settingsSource = context.getSession().getSettingsSource();
			modelSource = context.getSession().getModelSource();
		} else {
			// Without a context, one FilterDefinition built on this dialog serves as both the
			// settings source and the model source.
			FilterDefinition def = new FilterDefinition(this);
			settingsSource = def;
			modelSource = def;
		}
	}

	public ElementSource<SettingsItem> getSettingsSource() {
		return settingsSource;
	}

	public TypeSource<SessionJdkMode> getModelSource() {
		return modelSource;
	}

	public EditorContext getContext() {
		return context;
	}

	//~ Bindings ---------------------------------------------------------------

	@Override
	public List<String> getEventNames() {
		// A frontend's session config takes precedence; otherwise the event names come from the
		// editor context.
		return (frontend != null) ? frontend.getSessionConf().getEventNames() : context.getEventNames();
	}

	@Override
	public void setEventNames(List<String> events) {
		// With a frontend the new event names are stored nowhere, so the call has no effect.
		if (!hasFrontend()) {
			getContext().setEventNames(events);
		}
	}

	@Override
	public FrontendFrame getFrontend() {
		// Without a frontend, the session's probe view is used when it is a FrontendFrame; otherwise
		// this returns null.
		if (frontend == null) {
			FrontendView probeData = context.getSession().getProbe();
			if (probeData instanceof FrontendFrame) {
				return (FrontendFrame) probeData;
			}
			return null;
		}
		return frontend;
	}

	@Override
	public String getDuplicateMessage() {
		return "The selected method is already intercepted by this trigger";
	}

	@Override
	public SessionConfig getSessionConf() {
		return (frontend != null) ? frontend.getSessionConf() : context.getSession().getSessionConf();
	}

	public void setOwner(AppFrame owner) {
		this.owner = owner;
	}

	@Override
	protected void beforeShow() {
		super.beforeShow();

		// use the owner, if set, as parent window
		WizardFrame dialog = getFrame();
		// owner may be null, which leaves the frame without an owner window; the bounds are reset
		// to the preferred bounds on every show.
		dialog.setOwnerWindow((Window) owner);
		dialog.setBounds(dialog.getPreferredBounds());
	}

	@Override
	protected void afterHide() {
		super.afterHide();

		WizardFrame dialog = getFrame();
		Window w = dialog.getOwnerWindow();
		// The owner is cleared after hiding so the frame holds no reference to the window, and the
		// former owner is then raised.
		dialog.setOwnerWindow((Window) null);
		if (w != null) {
			w.toFront();
		}
	}

	public boolean hasFrontend() {
		return frontend != null;
	}

	//~ propertyChange changes -------------------------------------------------

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Any property change, whatever its name or values, marks the dialog dirty.
		dirtyFlag = true;
	}

	//~ Modified fields --------------------------------------------------------

	public boolean isModified() {
		return modifiedFlag;
	}

	protected void setModified(boolean modified) {
		modifiedFlag = modified;
	}

	public boolean isDirty() {
		return dirtyFlag;
	}

	@Override
	public void setDirty(boolean dirty) {
		dirtyFlag = dirty;
	}

	@Override
	protected int getDefaultWidth() {
		return DEFAULT_WIDTH;
	}

	@Override
	protected int getDefaultHeight() {
		return DEFAULT_HEIGHT;
	}

	@Override
	protected void initDialog() {
		super.initDialog();

		// This minimum of 600x400 lies below the 700x500 default size.
		setMinimumSize(new Dimension(600, 400));
	}
}
