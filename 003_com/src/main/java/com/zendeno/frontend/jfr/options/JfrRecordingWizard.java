/*
 * A three-step wizard (options, events, finish) that configures a JFR recording for a connection
 * and produces a RecordingSpec from the chosen template. The options page owns the template and
 * the maximum size, and the wizard reads both from it. A confirmed cancel sets the finished flag,
 * which makes createRecordingSpec return null; activating any step clears it again. finish saves
 * the options page settings before the base class completes.
 */
package com.zendeno.frontend.jfr.options;

import com.welneria.framework.gui.OptionButton;
import com.welneria.framework.wizard.AbstractWizard;
import com.welneria.framework.wizard.WizardCallbacks;
import com.welneria.framework.wizard.WizardWindow;
import com.zendeno.attach.recording.ConnectionInfo;
import com.zendeno.attach.recording.RecordingSpec;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.export.DialogLayouts;
import com.zendeno.frontend.jfr.settings.model.JfrTemplate;

public class JfrRecordingWizard extends AbstractWizard implements WizardCallbacks {

	private static final String SETTINGS_ID = "zendeno.jfr.recording";

	private static final int WIDTH = 850;

	private static final int HEIGHT = 600;

	private static final String STEP_OPTIONS = "options";
	private static final String STEP_EVENTS = "events";
	private static final String STEP_FINISH = "finish";

	private JfrTemplateOptions optionsPage;
	private JfrEventsPage eventsPage;
	private JfrFinishPage finishPage;

	private final ConnectionInfo connection;

	/**
	 * Set only by a confirmed cancel; while true, createRecordingSpec returns null.
	 */
	private boolean finished = false;

	public JfrRecordingWizard(ConnectionInfo connection) {
		super(null, FrontendMessages.getMessage("jfr.settings.title"));
		this.connection = connection;
		initPages();
	}

	public ConnectionInfo getConnection() {
		return connection;
	}

	@Override
	public void cancel() {
		// When the user declines, the wizard stays open and the flag is left unchanged.
		if (confirmCancel()) {
			finished = true;
			super.cancel();
		}
	}

	/**
	 * Prompts only when the template has changes since it was last marked clean; a null or clean
	 * template cancels without asking.
	 */
	private boolean confirmCancel() {
		JfrTemplate template = optionsPage.getTemplate();
		if (template != null && template.isDirty()) {
			return DialogUtil.confirm(this, FrontendMessages.getMessage("confirm.cancel.alert"),
					FrontendMessages.getMessage("cancel.jfr.connection.message"),
					OptionButton.YES, OptionButton.NO, 3).isConfirmed();
		}
		return true;
	}

	@Override
	public void finish() {
		// Saves the max size and the last-used template file before the base class completes the
		// wizard.
		optionsPage.saveSettings();
		super.finish();
	}

	@Override
	public void stepActivated(String id) {
		// Clears the cancel mark first, then forwards activation to the matching page; an unknown
		// id only clears the flag.
		finished = false;
		if (id.equals(STEP_OPTIONS))
			optionsPage.activate();
		else if (id.equals(STEP_EVENTS))
			eventsPage.activate();
		else if (id.equals(STEP_FINISH))
			finishPage.activate();
	}

	@Override
	protected void addIndexEntries() {
		addIndexEntry(STEP_OPTIONS, FrontendMessages.getMessage("jfr.recording.options.index.label"));
		addIndexEntry(STEP_EVENTS, FrontendMessages.getMessage("jfr.events.index.label"));
		addIndexEntry(STEP_FINISH, FrontendMessages.getMessage("finished.index.label"));
	}

	@Override
	protected int getDefaultWidth() {
		return WIDTH;
	}

	@Override
	protected int getDefaultHeight() {
		return HEIGHT;
	}

	@Override
	protected void initWindow() {
		super.initWindow();
		WizardWindow window = getWizardWindow();
		// The stored layout is applied first, then the window is sized to its preferred bounds.
		DialogLayouts.applyLayout(window);
		window.setBounds(window.getPreferredBounds());
	}

	@Override
	protected void closeWindow() {
		super.closeWindow();
		DialogLayouts.saveLayout(getWizardWindow());
	}

	/**
	 * Pages are created before any step is added, and the add order fixes the step order.
	 */
	private void initPages() {
		optionsPage = new JfrTemplateOptions(this);
		eventsPage = new JfrEventsPage(this);
		finishPage = new JfrFinishPage(this);

		addStep(optionsPage);
		addStep(eventsPage);
		addStep(finishPage);
	}

	@Override
	public String getSettingsId() {
		return SETTINGS_ID;
	}

	/**
	 * The spec carries the template's string form, null as its second argument and the spinner's
	 * maximum size in MB.
	 */
	public RecordingSpec createRecordingSpec() {
		if (finished)
			return null;

		JfrTemplate template = getTemplate();
		if (template == null)
			return null;

		return new RecordingSpec(
			template.toString(),
			null,
			optionsPage.getMaxSize()
		);
	}

	public JfrTemplate getTemplate() {
		return optionsPage.getTemplate();
	}

}
