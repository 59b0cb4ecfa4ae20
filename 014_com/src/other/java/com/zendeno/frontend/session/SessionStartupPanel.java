/*
 * Shows the profiling session's configuration before startup and lets the user adjust it before
 * confirming. Making the dialog visible loads the frontend's SessionConfig into the widgets. It
 * then rebuilds one SettingRow per category with a styled status line and, for profiling and
 * filters, an HTML hint. Edit buttons and hint links open the settings editor or switch the
 * recording type, and each of these ends in refreshSettings. On confirm, initialize writes the
 * widget values back to the SessionConfig, commits it, and saves when the settings name changed.
 * The LoadInfo given to setConnectionInfo drives every attach-dependent decision through
 * RetransformLimits.
 */
package com.zendeno.frontend.session;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.ComponentWrapperPanel;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.LayoutSizes;
import com.welneria.framework.gui.MoreLessLabel;
import com.welneria.framework.gui.StyledPanel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.ValueMapper;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.commandlink.CommandLinkButton;
import com.welneria.framework.gui.commandlink.CommandLinkPanel;
import com.welneria.framework.gui.dialog.CommandLinkDialog;
import com.google.common.collect.Maps;
import com.zendeno.core.snapshot.LoadInfo;
import com.zendeno.core.recording.ExitMode;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.RequestTrackingPanel;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.recordingprofile.RecordingProfileComboBox;
import com.zendeno.frontend.recordingprofile.RecordingProfilesDialog;
import com.zendeno.frontend.session.settings.FilterPage;
import com.zendeno.settings.ConfigCategory;
import com.zendeno.settings.ProbeType;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.settings.SessionDescription;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterType;
import com.zendeno.export.RecordingProfile;
import com.zendeno.trigger.Trigger;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

import net.miginfocom.swing.MigLayout;

/**
 * Acts as the HyperlinkListener of every description pane, so all links in the hint texts end up
 * in hyperlinkUpdate.
 */
public class SessionStartupPanel extends AbstractDialog implements HyperlinkListener
{
	/**
	 * These public keys become Swing component names through setName.
	 */
	public static final String vmExitHandlingKey = "vmExitHandling";
	public static final String enableTriggersKey = "enableTriggers";

	public static final String configureRecordingProfilesButtonKey = "configureRecordingProfilesButton";

	/**
	 * Appended to a setting key to name that row's description pane, so the "filters" row's pane
	 * is named "filters.description".
	 */
	public static final String descriptionSuffix = ".description";
	public static final String configureRequestTrackingButtonKey = "configureRequestTrackingButton";

	/**
	 * Used as the titles of the two command link buttons in showInitialSettingsDialog.
	 */
	public static final String instrumentationKey = "instrumentation";
	public static final String samplingKey = "sampling";
	
	/**
	 * Returned by getBaseWidth as the dialog's base width.
	 */
	private static final int preferredHeight = 600;
	private static final Icon stopIcon = IconLoader.load("stop_16.png");
	private static final Icon warningIcon = IconLoader.load("warning_triangle_16.png"),
	checkIcon = IconLoader.load("check_16.png"),
	infoIcon = IconLoader.load("information_16.png");
	/**
	 * The href values of links in the description panes, matched by the switch in hyperlinkUpdate.
	 */
	private static final String profiledFiltersKey = "profiledFilters";
	private static final String samplingLinkKey = "sampling";
	private static final String instrumentationLinkKey = "instrumentation";
	
	private SessionFrame frontend;

	private OverheadPanel overheadNote;
	private JPanel attachOptionsPanel;
	private JCheckBox recordArrayAllocationsBox;
	/**
	 * Holds one row per setting key. A later createSettingRow with the same key replaces the
	 * earlier entry, so the "profiling" row made in createButtons is superseded by the one added
	 * in createProfilingSettingsPanel.
	 */
	private Map<String, SettingRow> settingRows = Maps.newHashMap();
	/**
	 * Shared by the ComponentWrapperPanel instances of the startup panel and of the triggers row.
	 */
	private LayoutSizes alignGroup;
	private RecordingProfileComboBox recordingProfileCombo;
	private JButton configureRecordingProfilesButton;
	private RecordingProfilesDialog recordingProfileDialog;
	private HtmlTextPane startupDescription;
	private JLabel warningIconLabel;
	private EnumComboBox<ExitMode> jvmExitCombo;
	private JCheckBox enableTriggersBox;
	private JButton configureRequestTrackingButton;
	private RequestTrackingPanel trackingSettingsDialog;
	private LoadInfo connectionInfo;
	/**
	 * Captured in loadSessionSettings and compared in initialize to decide whether the
	 * configuration must be saved.
	 */
	private String originalSettingsName;

	public SessionStartupPanel(SessionFrame frontend)
	{
		super(frontend.ay());
		this.frontend = frontend;
		// Widgets are created first because addListeners registers on the combo and buttons, which
		// are still null before createButtons runs.
		createButtons();
		bindKeys();
		buildLayout();
		addListeners();
	}

	@Override
	protected String getDialogTitle()
	{
		return "Session Startup";
	}

	public void setConnectionInfo(LoadInfo connectionInfo)
	{
		this.connectionInfo = connectionInfo;
	}
	
	/**
	 * Handles the recording profile combo and the two configure buttons here and passes every
	 * other source to AbstractDialog.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
		if (source == recordingProfileCombo)
		{
			refreshRecordingProfile();
			// A different recording profile changes both the warning text and the overhead
			// estimate, so both are refreshed.
			updateOverheadNote();
		}
		else if (source == configureRecordingProfilesButton)
		{
			showRecordingProfileDialog();
		}
		else if (source == configureRequestTrackingButton)
		{
			showTrackingSettings();
		}
		else
		{
			super.actionPerformed(event);
		}
	}
	
	/**
	 * describeWarnings returns null when the selected profile has nothing to warn about. In that
	 * case the icon and the text pane are hidden, and the startup panel's hidemode 2 lets them
	 * take no space.
	 */
	private void refreshRecordingProfile()
	{
		String warnings = RecordingOverhead.describeWarnings(recordingProfileCombo.getSelected());
		boolean visible = warnings != null;
		warningIconLabel.setVisible(visible);
		startupDescription.setVisible(visible);
		if (visible)
		{
			startupDescription.setText(warnings);
		}
		// Recompute the layout after the visibility change
		getContentPane().validate();
		relocate();
	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent event)
	{
		// Only clicks (ACTIVATED) are acted on. Hover enter and exit events fall through, and an
		// unknown href matches no case.
		if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
		{
			switch (event.getDescription())
			{
			case profiledFiltersKey:
				// Opens the editor on the filters tab with a mapper that reads the filter summary
				// from the FilterPage component.
				showEditor("filters", new ValueMapper.Function()
				{
					@Override
					public String compute(Component comp)
					{
						return ((FilterPage) comp).getProfilingPanel().getFilterSummary();
					}
				});
				break;
			case samplingLinkKey:
				if (IconLoader.confirm(this, "Switch to sampling",
						"Do you want to use sampling for method call recording?\n\nThis reduces overhead and measurement distortions. However, allocation stack traces\nare only approximate and some features are not supported.", YesNo.NO, YesNo.YES, JOptionPane.QUESTION_MESSAGE).isYes())
				{
					SessionConfig sessionConf = frontend.getSessionConf();
					sessionConf.setRecordingType(MethodRecordingType.SAMPLING);
					// Clearing the template id makes updateProfilingLabel skip the template lookup
					// and show "[Customized profiling settings]".
					sessionConf.setTemplateId("");
					// Persists the changed recording type asynchronously; refreshSettings then
					// rebuilds every row for the new type.
					ProfilerConfig.getInstance().saveAsync();
					refreshSettings();
				}
				break;
			case instrumentationLinkKey:
				if (IconLoader.confirm(this, "Switch to instrumentation",
						"Do you want to use Instrumentation for method call recording?\n\nAll features are supported and allocation stack traces are exact. However,\noverhead is higher and CPU call times may be distorted.", YesNo.NO, YesNo.YES, JOptionPane.QUESTION_MESSAGE).isYes())
				{
					SessionConfig sessionConf = frontend.getSessionConf();
					sessionConf.setRecordingType(MethodRecordingType.DYNAMIC_INSTRUMENTATION);
					sessionConf.setTemplateId("");
					ProfilerConfig.getInstance().saveAsync();
					refreshSettings();
				}
				break;
			}
		}
	}

	@Override
	public void setVisible(boolean b)
	{
		// Settings are reloaded on each showing, before the dialog appears; hiding does not
		// reload.
		if (b)
		{
			loadSessionSettings();
		}
		super.setVisible(b);
	}

	@Override
	protected int getBaseWidth()
	{
		return preferredHeight;
	}

	@Override
	protected int getBaseHeight()
	{
		return -1;
	}

	@Override
	protected void createButtons()
	{
		// Creates all widgets that the layout and listener methods later reference.
		super.createButtons();
		createSettingRow("profiling");
		overheadNote = new OverheadPanel() 
		{

			@Override
			protected String getSubtitle()
			{
				return "The overhead is composed of the selected profiling settings and the selected recording profile.";
			}
		};
		// Its value reaches SessionConfig only when attachOptionsPanel is visible; see initialize.
		recordArrayAllocationsBox = new JCheckBox("Record array allocations (not recommended)");
		recordingProfileCombo = new RecordingProfileComboBox();
		configureRecordingProfilesButton = new JButton("Configure");
		configureRecordingProfilesButton.setName(configureRecordingProfilesButtonKey);
		startupDescription = createDescriptionPane();
		warningIconLabel = new JLabel(warningIcon);
		alignGroup = new LayoutSizes(true, false);
		jvmExitCombo = new EnumComboBox<>(ExitMode.values());
		jvmExitCombo.setName(vmExitHandlingKey);
		enableTriggersBox = new JCheckBox("Enable triggers");
		enableTriggersBox.setName(enableTriggersKey);
		configureRequestTrackingButton = new JButton("Change Request Tracking Settings");
		configureRequestTrackingButton.setName(configureRequestTrackingButtonKey);
	}

	/**
	 * Sets the HTML body font one point below the Label.font size, so a 12pt label font gives 11pt
	 * hint text. It also registers this dialog for link clicks.
	 */
	private HtmlTextPane createDescriptionPane()
	{
		HtmlTextPane pane = new HtmlTextPane("");
		 ((HTMLDocument) pane.getDocument()).getStyleSheet().addRule("body {font-size : " + (UIManager.getFont("Label.font").getSize() - 1) + "pt; }");
		 pane.addHyperlinkListener(this);
		 return pane;
	}
	
	/**
	 * Registers the row under its key, overwriting any row already stored for that key.
	 */
	private SettingRow createSettingRow(String key)
	{
		SettingRow row = new SettingRow(key);
		settingRows.put(key, row);
		return row;
	}

	/**
	 * Stacks the settings, attach options, startup and overhead sections in one filling column. It
	 * also assigns attachOptionsPanel, whose visibility is later read by initialize and set by
	 * loadSessionSettings.
	 */
	@Override
	protected JComponent computeSize()
	{
		JPanel panel = new JPanel(new MigLayout("insets 5, fillx, wrap", "[fill, grow]", "[][][]"));
		panel.add(createProfilingSettingsPanel());
		// Under hidemode 2 the attach options panel is sized to zero and its gaps removed while
		// hidden.
		panel.add(attachOptionsPanel = createAttachOptionsPanel(), "hidemode 2");
		panel.add(createStartupPanel());
		panel.add(overheadNote);
		return panel;
	}

	/**
	 * Only the profiling and filters rows get a description line. Triggers and each ConfigCategory
	 * show just a status and an Edit button.
	 */
	private JPanel createProfilingSettingsPanel()
	{
		JPanel panel = new JPanel(new MigLayout("insets 0", "[][fill, grow][]"));
		SwingLafUtils.setTitledBorder(panel, "Settings");
		addSettingRow("Profiling settings:", "profiling", true, panel);
		addSettingRow("Filter settings:", "filters", true, panel);
		addSettingRow("Trigger settings:", "triggers", false, panel);
		for (ConfigCategory category:  ConfigCategory.values())
		{
			addSettingRow(category.getTitle() + ":", category.getKey(), false, panel);
		}
		// The profiling row keeps the info icon permanently, while the filters row's icon is reset
		// on every refresh.
		settingRows.get("profiling").iconLabel.setIcon(infoIcon);
		return panel;
	}

	private JPanel createAttachOptionsPanel()
	{
		JPanel panel = new JPanel(new MigLayout("wrap, insets 0", "[grow]", "[][]"));
		SwingLafUtils.setTitledBorder(panel, "Attach Options");
		panel.add(recordArrayAllocationsBox);
		panel.add(new HtmlTextPane("<small>If this option is selected, <b>many classes have to be instrumented</b> which creates a considerable " +
			"overhead and might fail, depending on the PermGen space size of the garbage collector.</small>"), "growx, gapleft " + BUTTON_GAP);
		return panel;
	}

	/**
	 * Fills three columns (label, status, Edit). The optional description line skips the label
	 * column and spans the rest with the icon and the pane side by side.
	 */
	private void addSettingRow(String label, String key, boolean hasDescription, JPanel panel)
	{
		SettingRow row = createSettingRow(key);
		panel.add(new JLabel(label));
		panel.add(row.statusLabel);
		panel.add(row.editButton, "wrap");
		if (hasDescription)
		{
			panel.add(row.iconLabel, "skip, spanx, split, aligny top, gaptop 0");
			panel.add(row.descriptionPane, "gapleft 5, growx, wrap");
		}
	}

	private JPanel createStartupPanel()
	{
		// hidemode 2 lets the warning icon and startup description vanish completely when
		// refreshRecordingProfile hides them.
		JPanel startupPanel = new JPanel(new MigLayout("wrap, hidemode 2, insets 0", "[][grow][]unrel[]"));
		SwingLafUtils.setTitledBorder(startupPanel, "Startup And Exit");
		startupPanel.add(new ComponentWrapperPanel(new JLabel("Initial recording profile:"), alignGroup));
		startupPanel.add(recordingProfileCombo, "growx");
		startupPanel.add(configureRecordingProfilesButton, "wrap");
		startupPanel.add(warningIconLabel, "skip, spanx 2, split, aligny top, gaptop 0");
		startupPanel.add(startupDescription, "gapleft 5, growx, wrap");
		startupPanel.add(new ComponentWrapperPanel(new JLabel("JVM exit action:"), alignGroup));
		startupPanel.add(jvmExitCombo, "growx, spanx 2");
		JComponent triggersRow = createTriggersRow();
		startupPanel.add(new MoreLessLabel(triggersRow));
		startupPanel.add(triggersRow, "growx, spanx 3");
		return startupPanel;
	}

	private JComponent createTriggersRow()
	{
		JPanel panel = new JPanel(new MigLayout("insets 0", "[][grow][]"));
		// An empty label wrapped in the shared alignGroup fills the first column of the triggers
		// row.
		panel.add(new ComponentWrapperPanel(new JLabel(), alignGroup));
	    panel.add(enableTriggersBox, "skip");
	    panel.add(configureRequestTrackingButton, "alignx right");
		return panel;
	}

	@Override
	protected void addListeners()
	{
		// Calls super first so AbstractDialog's own listeners are registered before the combo and
		// the buttons are wired to this dialog.
		super.addListeners();
		recordingProfileCombo.addActionListener(this);
		configureRecordingProfilesButton.addActionListener(this);
		configureRequestTrackingButton.addActionListener(this);
	}
	
	@Override
	protected void onFirstActivated()
	{
		super.onFirstActivated();
		// Puts the keyboard focus on the OK button the first time the dialog is activated.
		getOkButton().requestFocus();
	}

	/**
	 * Copies the widget state into the SessionConfig and commits it before delegating to
	 * super.initialize.
	 */
	@Override
	protected void initialize()
	{
		SessionConfig sessionConf = frontend.getSessionConf();
		sessionConf.setRecordingProfileId(getRecordingProfileName());
		sessionConf.setEnableTriggersOnStartup(enableTriggersBox.isSelected());
		sessionConf.setExitMode(jvmExitCombo.getSelectedValue(), frontend.isTestRun());
		// Array allocation recording is taken from the checkbox only when the attach options were
		// offered; otherwise it is forced to false.
		if (attachOptionsPanel.isVisible())
		{
			sessionConf.setRecordArrayAlloc(recordArrayAllocationsBox.isSelected());
		}
		else
		{
			sessionConf.setRecordArrayAlloc(false);
		}
		sessionConf.commit();
		
		// Save the configuration if the settings name has changed
		if (!originalSettingsName.equals(sessionConf.getSettingsName()))
		{
			// When frontend.saveSessionName() returns false, the whole profiler configuration is
			// saved asynchronously instead.
			if (!frontend.saveSessionName())
			{
				ProfilerConfig.getInstance().saveAsync();
			}
		}
		super.initialize();
	}

	private String getRecordingProfileName()
	{
		RecordingProfile recordingProfile = recordingProfileCombo.getSelected();
		// An empty selection is stored as an empty profile id.
		return recordingProfile != null ? recordingProfile.getKey() : "";
	}
	
	private void editSetting(String category)
	{
		showEditor(category, null);
	}
	
	/**
	 * Loads the current SessionConfig into the shared settings dialog and opens it on the named
	 * tab; the mapper is null when called through editSetting. Results are read after
	 * setVisible(true) returns. Changes are committed and the rows redrawn only when the user did
	 * not cancel and something actually changed.
	 */
	private void showEditor(String tabName, ValueMapper.Function carbonCopyMapper)
	{
		SessionSettingsDialog dialog = SessionSettingsDialog.getInstance(this, frontend);
		dialog.applySessionConf(frontend.getSessionConf());
		dialog.selectTab(tabName);
		dialog.setValueMapper(carbonCopyMapper);
		// The package source is derived from the same connection info that drives the attach
		// checks.
		dialog.setPackageSource(RetransformLimits.packageSource(connectionInfo));
		dialog.setVisible(true);
		if (!dialog.isCancelled() && dialog.hasChanges())
		{
			dialog.commitSession();
			refreshSettings();
		}
	}
	
	/**
	 * Recomputes the overhead note and every row's status and hint. It then revalidates and
	 * relocates, because hint texts of different length change the dialog height.
	 */
	private void refreshSettings()
	{
		updateOverheadNote();
		SessionConfig sessionConf = frontend.getSessionConf();
		updateProfilingLabel(sessionConf);
		updateFiltersLabel(sessionConf);
		updateTriggersLabel(sessionConf);
		for (ConfigCategory category: ConfigCategory.values())
		{
			updateSettingLabel(sessionConf, category);
		}
		getContentPane().validate();
		relocate();
	}

	private void updateOverheadNote()
	{
		RecordingProfile recordingProfile = recordingProfileCombo.getSelected();
		overheadNote.update(frontend.getSessionConf(), recordingProfile);
	}

	/**
	 * Reads the SessionConfig into the widgets, then draws the rows and the profile warning. The
	 * template prompt comes last, so it appears over an already populated dialog.
	 */
	private void loadSessionSettings()
	{
		SessionConfig sessionConf = frontend.getSessionConf();
		originalSettingsName = sessionConf.getSettingsName();
		// The attach options are offered only when RetransformLimits treats the connection as
		// active, JDK classes are ignored, and array allocation is not already on.
		attachOptionsPanel.setVisible(RetransformLimits.isActive(connectionInfo) && connectionInfo.isIgnoreJdk() && !connectionInfo.isArrayAllocation());
		// The checkbox is cleared on every showing, so an earlier choice does not carry over.
		recordArrayAllocationsBox.setSelected(false);
		recordingProfileCombo.setSelectedItem(ProfilerConfig.getInstance().getSettingsStore().findSettings(sessionConf.getRecordingProfileId()));
		jvmExitCombo.setSelectedValue(sessionConf.getExitMode(frontend.isTestRun()));
		enableTriggersBox.setSelected(sessionConf.isEnableTriggers());
		recordingProfileCombo.reloadModel();
		refreshSettings();
		refreshRecordingProfile();
		// askForTemplate is cleared only in showInitialSettingsDialog's callback after a choice,
		// so dismissing the prompt makes it reappear on the next showing.
		if (sessionConf.isAskForTemplate())
		{
			showInitialSettingsDialog();
		}
	}
	
	private void updateProfilingLabel(SessionConfig sessionConf)
	{
		String templateId = sessionConf.getTemplateId();
		SessionDescription template = null;
		// An empty template id skips the lookup entirely. Any null template, from an empty id or
		// an unmatched lookup, is shown as customized settings.
		if (templateId.length() > 0)
		{
			template = ProfilerConfig.getInstance().findTemplate(templateId);
		}
		StyledPanel statusLabel = settingRows.get("profiling").statusLabel;
		if (template != null)
		{
			// The {text:italic} form is the style markup passed to StyledPanel.setStyledText, like
			// the :bold counts elsewhere.
			statusLabel.setStyledText("Template: {" + template.getDescription() + ":italic}");
		}
		else
		{
			statusLabel.setStyledText("[Customized profiling settings]");
		}
		updateProfilingDescription(sessionConf);
	}
	
	private void updateProfilingDescription(SessionConfig sessionConf)
	{
		String description;
		// Each recording type offers a link to the other one. The attach-safety remark is added
		// only when RetransformLimits reports the connection as active, and any other type throws
		// with the type's name.
		MethodRecordingType recordingType = sessionConf.getRecordingType();
		switch (recordingType)
		{
		case SAMPLING:
			description = "For all features, such as invocation counts and accurate allocation stack traces, <a href=\"" + instrumentationLinkKey + "\">switch to instrumentation</a>.";
			break;
		case DYNAMIC_INSTRUMENTATION:
			description = "For low-overhead CPU profiling, <a href=\"" + samplingLinkKey + "\">switch to sampling</a>."
				+ (RetransformLimits.isActive(connectionInfo) ? " Sampling is also safer when attaching to running JVMs." : "");
			break;
		default:
			throw new RuntimeException(recordingType.toString());
		}
		settingRows.get("profiling").descriptionPane.setText(description);
	}
	
	private void updateFiltersLabel(SessionConfig sessionConf)
	{
		StringBuilder profiledText = new StringBuilder();
		// With sampling and the sampling-without-filters option both set, the counts are replaced
		// by a single message.
		boolean noFiltersForSampling = sessionConf.getRecordingType() == MethodRecordingType.SAMPLING && sessionConf.isSamplingNoFilters();
		if (noFiltersForSampling)
		{
			profiledText.append("Filters have been disabled for sampling");
		}
		else
		{
			int numFilters = sessionConf.getFilters().getEntries().size();
			if (numFilters == 0)
			{
				profiledText.append("No filter rules for method call recording defined");
			}
			else
			{
				// Builds, for example, "{3:bold} filter rules for method call recording" for three
				// filters, and "{1:bold} filter rule ..." for one.
				profiledText.append("{").append(numFilters).append(":bold} filter rule").append(numFilters == 1 ? "" : "s").append(" for method call recording");
			}
			int numExceptionalMethods = sessionConf.getExceptionalMethods().getEntries().size();
			// Exceptional methods are counted only under dynamic instrumentation. With one of them
			// the text above continues ", {1:bold} exceptional method".
			if (sessionConf.getRecordingType() == MethodRecordingType.DYNAMIC_INSTRUMENTATION
					&& numExceptionalMethods > 0)
			{
				profiledText.append(", {").append(numExceptionalMethods).append(":bold} exceptional method");
				profiledText.append(numExceptionalMethods == 1 ? "" : "s");
			}
		}
		settingRows.get("filters").statusLabel.setStyledText(profiledText.toString());
		updateFiltersDescription(sessionConf, noFiltersForSampling);
	}

	/**
	 * Picks a hint text and icon in this order. Disabled sampling filters give the info icon.
	 * Instrumentation over the estimated class limit gives the stop icon on a hard excess, else
	 * the warning icon. Otherwise the first filter rule decides: no rules, a COMPACT first rule,
	 * or any other first rule (check icon).
	 */
	private void updateFiltersDescription(SessionConfig sessionConf, boolean noFiltersForSampling)
	{
		String description;
		Icon icon;
		if (noFiltersForSampling)
		{
			description = "After you get an idea where the performance problem is located, it is recommended to "
				+ "<a href=\"" + profiledFiltersKey + "\">select profiled packages</a>.";
			icon = infoIcon;
		}
		else
		{
			List<FilterConfig> filters = sessionConf.getFilters().getEntries();
			boolean isInstrumentation = sessionConf.getRecordingType() == MethodRecordingType.DYNAMIC_INSTRUMENTATION;
			// The class count estimate and its limit both come from RetransformLimits for this
			// connection and are used only in the instrumentation branches.
			long classCount = RetransformLimits.estimateClassCount(connectionInfo, frontend.getSessionConf());
			RetransformLimits.RetransformLimit limit = RetransformLimits.limitFor(connectionInfo);
			if (isInstrumentation && limit.exceeds(classCount))
			{
				if (limit.isHardExceeded(classCount))
				{
					icon = stopIcon;
				}
				else
				{
					icon = warningIcon;
				}
				String select;
				// Only the type of the first filter rule is consulted. A COMPACT first rule asks
				// to select packages, anything else asks for a narrower set.
				if (filters.size() > 0 && filters.get(0).getType() == FilterType.COMPACT)
				{
					select = "select profiled packages"; 
				}
				else
				{
					select = "select a more narrow set of profiled packages"; 
				}
				description = limit.describeWarning(classCount) +
					"Please <a href=\"" + profiledFiltersKey + "\">" + select	
					+ "</a> or <a href=\"" + samplingLinkKey + "\">switch to sampling</a>.";
			}
			else
			{
				if (filters.size() == 0)
				{
					if (isInstrumentation)
					{
						description = "Without filters, the overhead of instrumentation will be very high, and CPU times will be distorted. "
							+ "Please <a href=\"" + profiledFiltersKey + "\">" + getSelectVerb() + " profiled packages</a> or <a href=\"" + samplingLinkKey + "\">switch to sampling</a>.";
						icon = warningIcon;
					}
					else
					{
						description = "After you get an idea where the performance problem is located, it is recommended to "
							+ "<a href=\"" + profiledFiltersKey + "\">" + getSelectVerb() + " profiled packages.";
						icon = infoIcon;
					}
				}
				else if (filters.get(0).getType() == FilterType.COMPACT)
				{
					if (isInstrumentation)
					{
						description = "The configured exclusive filters may be too broad. In that case, the overhead of instrumentation may be very high, and CPU times will be distorted. "
							+ "Please <a href=\"" + profiledFiltersKey + "\">" + getSelectVerb() + " profiled packages</a> or <a href=\"" + samplingLinkKey + "\">switch to sampling</a>.";
						icon = warningIcon;
					}
					else
					{
						description = "After you get an idea where the performance problem is located, it is recommended to "
							+ "<a href=\"" + profiledFiltersKey + "\">" + getSelectVerb() + " profiled packages.";
						icon = infoIcon;
					}
				}
				else
				{
					if (isInstrumentation)
					{
						description = "Profiled packages have been defined. If the overhead is too high, make your filters more specific or <a href=\"" + samplingLinkKey + "\">switch to sampling</a>.";
					}
					else
					{
						description = "Profiled packages have been defined.";
					}
					icon = checkIcon;
				}
				// Under instrumentation the class count summary is appended to whichever hint the
				// filter branches chose.
				if (isInstrumentation)
				{
					description += limit.describeSummary(classCount);
				}
			}
		}
		SettingRow filterRow = settingRows.get("filters");
		filterRow.descriptionPane.setText(description);
		filterRow.iconLabel.setIcon(icon);
	}
	
	/**
	 * Picks "select" when RetransformLimits treats the connection as active, else "define".
	 */
	private String getSelectVerb()
	{
		return RetransformLimits.isActive(connectionInfo) ? "select" : "define";
	}
	
	/**
	 * Counts the triggers whose getTriggerClass() is true. Two of them give "{2:bold} active
	 * triggers", and none gives "No active triggers".
	 */
	private void updateTriggersLabel(SessionConfig sessionConf)
	{
		List<Trigger> triggers = sessionConf.getTriggers().getEntries();
		int enabledTriggers = 0;
		for (Trigger trigger: triggers)
		{
			if (trigger.getTriggerClass())
			{
				++enabledTriggers;
			}
		}
		StyledPanel triggersStatus = settingRows.get("triggers").statusLabel;
		if (enabledTriggers > 0)
		{
			StringBuilder builder = new StringBuilder();
			builder
				.append("{")
				.append(enabledTriggers)
				.append(":bold} active trigger")
				.append(enabledTriggers == 1 ? "" : "s");
			triggersStatus.setStyledText(builder.toString());
		}
		else
		{
			triggersStatus.setStyledText("No active triggers");
		}
	}

	/**
	 * Counts the probe types that belong to this category and are enabled by code in the session.
	 * Script probes are added only for the category whose isProbes() is true. Two probes and one
	 * script probe give "{2:bold} enabled" plus the type name with an "s", then ", {1:bold} script
	 * probe".
	 */
	private void updateSettingLabel(SessionConfig sessionConf, ConfigCategory category)
	{
		int numProbes = 0, numScriptProbes = 0;
		for (ProbeType probeType: ProbeType.values())
		{
			if (category == probeType.getGroup() && sessionConf.isProbeEnabled(probeType.getCode()))
			{
				++numProbes;
			}
		}
		if (category.isProbes())
		{
			numScriptProbes = sessionConf.getScriptProbes().getEntries().size();
		}
		StyledPanel statusLabel = settingRows.get(category.getKey()).statusLabel;
		if (numProbes + numScriptProbes > 0)
		{
			StringBuilder builder = new StringBuilder();
			if (numProbes > 0)
			{
				builder
					.append("{")
					.append(numProbes)
					.append(":bold} enabled ")
					.append(category.getTypeName())
					.append(numProbes == 1 ? "" : "s");
			}
			if (numScriptProbes > 0)
			{
				if (builder.length() > 0)
				{
					builder.append(", ");
				}
				builder
					.append("{")
					.append(numScriptProbes)
					.append(":bold} script probe")
					.append(numScriptProbes == 1 ? "" : "s");
			}
			statusLabel.setStyledText(builder.toString());
		}
		else
		{
			statusLabel.setStyledText("No active triggers");
		}
	}
	
	/**
	 * Offers instrumentation or sampling as the initial use case, marking sampling as recommended
	 * when attaching. The data string of each button is the template id looked up in the callback.
	 */
	private void showInitialSettingsDialog()
	{
		boolean attach = RetransformLimits.isActive(connectionInfo);
		CommandLinkPanel panel = new CommandLinkPanel(Arrays.asList(
			new CommandLinkButton("Instrumentation")
				.withDescription("<html><b>All features</b>, such as invocation counts and method statistics are supported. Good filters are critical for overhead.")
				.withData("50")
				.withRecommended(!attach)
				.withTitle(instrumentationKey),
			new CommandLinkButton("Sampling" + (attach ? " (Recommended)" : ""))
				.withDescription("<html><b>CPU profiling</b> is not distorted by short-running methods. " +
					"Overhead is extremely low. Some features are not supported." + (attach ? " This mode is safer when attaching to running JVMs." : ""))
				.withData("51")
				.withRecommended(attach)
				.withTitle(samplingKey)));
		CommandLinkDialog.show(this, panel.withTitle("Initial Profiling Settings").withDescription("Please choose your initial use case:").withFooter("Profiling settings can be changed later on at any time."),
				button -> {
			// A null button means the prompt was dismissed, so the configuration and
			// askForTemplate stay unchanged.
			if (button != null)
			{
				SessionConfig sessionConf = frontend.getSessionConf();
				SessionDescription template = ProfilerConfig.getInstance().findTemplate((String) button.getData());
				template.applyTo(sessionConf);
				// Records the applied template's key, so the profiling row then shows this
				// template's description.
				sessionConf.setTemplateId(template.getKey());
				sessionConf.setAskForTemplate(false);
				refreshSettings();
				ProfilerConfig.getInstance().saveAsync();
			}
		});
	}
	
	/**
	 * Creates the tracking dialog lazily and reuses it. It is shown only if checkTrackingEnabled
	 * approves, and the result of getLayoutConstraints is stored and saved only when the user did
	 * not cancel.
	 */
	private void showTrackingSettings()
	{
		SessionConfig sessionConf = frontend.getSessionConf();
		if (trackingSettingsDialog == null)
		{
			trackingSettingsDialog = new RequestTrackingPanel(this);
		}
		if (trackingSettingsDialog.checkTrackingEnabled(sessionConf, getParentWindow()))
		{
			trackingSettingsDialog.setEnabledTrackingModes(sessionConf.getTrackingModes());
			trackingSettingsDialog.setVisible(true);
			if (!trackingSettingsDialog.isCancelled())
			{
				sessionConf.setTrackingSettings(trackingSettingsDialog.getLayoutConstraints());
				ProfilerConfig.getInstance().saveAsync();
			}
		}
	}
	
	/**
	 * Creates the profiles dialog lazily and reuses it, preselecting the combo's current profile.
	 * After a confirm, the combo model is reloaded before reselecting, then the warnings and
	 * overhead note are refreshed.
	 */
	private void showRecordingProfileDialog()
	{
		if (recordingProfileDialog == null)
		{
			recordingProfileDialog = new RecordingProfilesDialog(this, frontend);
		}
		recordingProfileDialog.setPendingProfile(recordingProfileCombo.getSelected());
		recordingProfileDialog.setVisible(true);
		if (!recordingProfileDialog.isCancelled())
		{
			RecordingProfile activeProfile = recordingProfileDialog.getSelectedProfile();
			recordingProfileCombo.reloadModel();
			// When the dialog returns no profile, the combo keeps whatever selection the reloaded
			// model leaves.
			if (activeProfile != null)
			{
				recordingProfileCombo.setSelectedItem(activeProfile);
			}
			refreshRecordingProfile();
			updateOverheadNote();
		}
	}
	
	/**
	 * Groups the widgets of one settings line. The Edit button is named by the row's key and opens
	 * the editor on the tab of that same key through editSetting.
	 */
	private class SettingRow
	{
		private StyledPanel statusLabel = new StyledPanel();
		private JLabel iconLabel;
		private HtmlTextPane descriptionPane;
		private JButton editButton;

		private SettingRow(String key)
		{
			descriptionPane = createDescriptionPane();
			descriptionPane.setName(key + descriptionSuffix);
			iconLabel = new JLabel();
			editButton = new JButton("Edit");
			editButton.setName(key);
			editButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event)
				{
					editSetting(key);
				}
			});
		}
	}
}
