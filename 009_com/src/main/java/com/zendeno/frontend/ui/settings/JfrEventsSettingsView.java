/*
 * Multi-page settings dialog for the JFR events view, with general, event tree, chrono and
 * histogram pages. The pages are kept in an EnumMap by Category so showSection can jump to one.
 * The dialog-level loadSettings and applySettings do nothing; each page is a DialogPage inner
 * class with its own load and apply. The chrono and histogram pages wrap complete settings views
 * and reuse their content panels. The general and event tree pages own scale builders that rebuild
 * their rows from the view's current event records on load and write them back on apply.
 */
package com.zendeno.frontend.ui.settings;

import com.welneria.framework.gui.DialogPage;
import com.welneria.framework.gui.FormUtil;
import com.zendeno.model.Configuration;
import com.zendeno.config.settings.JfrEventsSettings;
import com.zendeno.config.settings.JfrHotSpotSettings;
import com.zendeno.config.settings.ViewSettings;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.jfr.JfrEventsView;
import com.zendeno.frontend.views.jfr.JfrMessages;

import java.awt.BorderLayout;
import java.util.EnumMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class JfrEventsSettingsView extends AbstractSettingsView<FrontendFrame>
{
    /**
     * Keys for the pages; showSection accepts one to pick the page to show.
     */
    public enum Category
    {
        GENERAL, HOTSPOTS, CHRONO, HISTOGRAMS
    }

    /**
     * Filled by addSection from layoutComponents, one page per category.
     */
    private EnumMap<Category, DialogPage> sections = new EnumMap<>(Category.class);

    private GeneralPanel generalPanel;
    private HotspotsPanel hotspotsPanel;
    private ChronoPanel chronoPanel;
    private HistogramsPanel histogramsPanel;
    /**
     * Source of event records and the table model for the scale builders; also exposed through
     * getView for the histograms page's builder.
     */
    private JfrEventsView view;

    public JfrEventsSettingsView(JfrEventsView view)
    {
        // The view's frontend must be a FrontendFrame. Any other type fails here with a
        // ClassCastException.
        super((FrontendFrame) view.getFrontend());
        this.view = view;
        // Multi-page mode is set before init, unlike the single-page call graph dialog.
        setMultiPage(true);
        init();
    }

    public JfrEventsView getView()
    {
        return view;
    }

    /**
     * The page is selected first, then single-page mode is switched on.
     */
    public void showSection(Category category)
	{
		selectPage(sections.get(category));
		setSinglePageMode(true);
	}

    public JfrEventsSettings getJfrEventsSettings()
    {
        return getConfig().getJfrEventsSettings();
    }

    
    @Override
    protected void loadSettings()
    {
    }
    
    @Override
    protected boolean applySettings()
    {
        return true;
    }

	@Override
	protected void createComponents()
	{
		super.createComponents();

		// All four pages are built here. The histograms page constructs a HistogramsSettingsView
		// that keeps a reference to this dialog.
		generalPanel = new GeneralPanel();
		hotspotsPanel = new HotspotsPanel();
        chronoPanel = new ChronoPanel();
        histogramsPanel = new HistogramsPanel();
	}

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        setTitle(FrontendMessages.getMessage("jfr.events.view.settings.title"));

        // Pages appear in call order. The HOTSPOTS category is labelled with the event tree title.
        addSection(JfrMessages.getString("general.title"), generalPanel, Category.GENERAL);
        addSection(JfrMessages.getString("event.tree.title"), hotspotsPanel, Category.HOTSPOTS);
        addSection(JfrMessages.getString("chrono.title"), chronoPanel, Category.CHRONO);
        addSection(JfrMessages.getString("histograms.title"), histogramsPanel, Category.HISTOGRAMS);
    }

	/**
	 * Registers the page with the dialog and records it under its category so showSection can find
	 * it.
	 */
	private void addSection(String label, DialogPage component, Category category)
	{
		addPage(label, component);
		sections.put(category, component);
	}

    @Override
    public ViewSettings getSettings()
    {
        return getJfrEventsSettings();
    }

    /**
     * General page, holding the hide-empty-categories box, a button that clears stored column
     * widths, and scale rows for the event table's attribute columns.
     */
    private class GeneralPanel extends DialogPage
    {
        private JCheckBox hideEmptyBox;
        private JButton clearWidthsButton;
        private EventTypeScaleBuilder scaleBuilder;

        private GeneralPanel()
        {
            super(JfrEventsSettingsView.this);

            // Components must exist before they are laid out and wired, so these three steps keep
            // this order.
            initComponents();
            layoutComponents();
            addListeners();
        }

        @Override
        public boolean apply()
        {
            // Scale rows are written before the flag; the page never reports a failure.
            scaleBuilder.applyAll();
            getJfrEventsSettings().setHideEmptyCategories(hideEmptyBox.isSelected());
            return true;
        }

        @Override
        protected void load()
        {
            // Rows are rebuilt from the current event records before the flag is read back.
            scaleBuilder.refresh();
            JfrEventsSettings eventsSettings = getJfrEventsSettings();
            hideEmptyBox.setSelected(eventsSettings.isHideEmptyCategories());
        }

        private void initComponents()
        {
            hideEmptyBox = new JCheckBox(FrontendMessages.getMessage("hide.empty.categories.checkbox"));
            clearWidthsButton = new JButton(FrontendMessages.getMessage("clear.column.widths.button"));
            // This page is the builder's panel, so the rows from each refresh are appended below
            // the two option sections added in layoutComponents.
            scaleBuilder = new EventTypeScaleBuilder(getJfrEventsSettings().getColumnScaleSettings(), view, JfrEventsSettingsView.this, this);
        }

        private void layoutComponents()
        {
            add(createTreeOptionsPanel());
            add(createColumnOptionsPanel());
        }

        private void addListeners()
        {
            clearWidthsButton.addActionListener(e -> resetColumnWidths());
        }

        private JPanel createTreeOptionsPanel()
        {
            JPanel optionsPanel = JfrEventsSettingsView.this.createSectionPanel(FrontendMessages.getMessage("event.tree.options.title"));
            FormUtil.addWithHelp(hideEmptyBox, optionsPanel,
                    FrontendMessages.getText("hide.empty.categories", "When a JFR snapshot is recorded, the metadata for all event types is embedded in the snapshot file. " +
                            "This metadata is used to build the tree structure of the event browser. However, " +
                            "not all event types may actually be present in the snapshot. To hide unused event " +
                            "categories, select this option."));
            return optionsPanel;
        }

        private JPanel createColumnOptionsPanel()
        {
            JPanel optionsPanel = JfrEventsSettingsView.this.createSectionPanel(FrontendMessages.getMessage("jfr.column.options.title"));
            FormUtil.addWithHelp(clearWidthsButton, optionsPanel, FrontendMessages.getText("clear.jfr.column.sizes",
                    "When you resize columns in the event table, their width is made persistent." +
                            " To reset all column sizes to their default values, click this button."));
            return optionsPanel;
        }

        private void resetColumnWidths()
        {
            // The widths are cleared in the settings at once, before any OK.
            getJfrEventsSettings().clearColumnWidths();
            Resources.showMessage(this, FrontendMessages.getMessage("column.widths.cleared.message"), null, 1);
            // Then confirms the whole dialog as if OK were pressed. The dialog-level applySettings
            // returns true, so the base OK handling runs.
            JfrEventsSettingsView.this.handleOk();
        }
    }

    /**
     * Event tree page, wrapping a HotspotSettingsPanel bound to the JFR hotspot settings, with
     * duration scale rows appended below it.
     */
    private class HotspotsPanel extends DialogPage
    {
        private HotspotSettingsPanel hotspotView;
        private DurationScaleBuilder scaleBuilder;

        public HotspotsPanel()
        {
            super(JfrEventsSettingsView.this);
            initComponents();
            layoutComponents();
        }

        private void initComponents()
        {
            // Method references are passed instead of values, so the panel obtains the hotspot
            // settings and session configuration each time it uses them.
            hotspotView = new HotspotSettingsPanel(this::getHotspotSettings, ((FrontendFrame)JfrEventsSettingsView.this.getFrontend())::getSessionConf, true, true);
            scaleBuilder = new DurationScaleBuilder(getHotspotSettings().getColumnScaleSettings(), view, JfrEventsSettingsView.this, this);
        }

        private JfrHotSpotSettings getHotspotSettings()
        {
            // Reads through Configuration directly; this reaches the same store that getConfig
            // returns.
            return Configuration.getInstance().getViewSettingsStore().getJfrHotSpotSettings();
        }

        private void layoutComponents()
        {
            add(hotspotView);
        }

        @Override
        public boolean apply()
        {
            // Scale rows first, then the hotspot panel stores its own controls; the page never
            // reports a failure.
            scaleBuilder.applyAll();
            hotspotView.storeSettings();
            return true;
        }

        @Override
        protected void load()
        {
            // Base load, then row rebuild, then the hotspot panel's own load.
            super.load();
            scaleBuilder.refresh();
            hotspotView.loadSettings();
        }
    }

    /**
     * Chrono page, showing the content panel of a separate EventCountsSettingsView and forwarding
     * load and apply to it; that view's result becomes the page's apply result.
     */
    private class ChronoPanel extends DialogPage
    {
        private EventCountsSettingsView chronoView;

        private ChronoPanel()
        {
            super(JfrEventsSettingsView.this);
            initComponents();
            layoutComponents();
        }

        private void initComponents()
        {
            // The embedded view is only created when the application is not headless.
            if (!FrontendApplication.getInstance().isHeadless())
            {
                chronoView = new EventCountsSettingsView(JfrEventsSettingsView.this.getFrontend());
            }
        }

        private void layoutComponents()
        {
            setLayout(new BorderLayout());
            // Only the embedded view's content panel is placed here; this code never shows that
            // view's own window.
            add(chronoView.getContentPanel(), BorderLayout.CENTER);
        }

        @Override
        protected void load()
        {
            // Called directly because the embedded view is never shown through setVisible, which
            // is where the base class normally loads.
            chronoView.loadSettings();
        }

        @Override
        public boolean apply()
        {
            return chronoView.applySettings();
        }
    }

    /**
     * Histograms page, wrapping a HistogramsSettingsView the same way the chrono page wraps its
     * view.
     */
    private class HistogramsPanel extends DialogPage
    {
        private HistogramsSettingsView histogramsView;

        private HistogramsPanel()
        {
            super(JfrEventsSettingsView.this);
            initComponents();
            layoutComponents();
        }

        private void initComponents()
        {
            if (!FrontendApplication.getInstance().isHeadless())
            {
                // The outer dialog is passed in so the embedded view's logarithmic scale builder
                // relayouts and resizes this dialog.
                histogramsView = new HistogramsSettingsView(JfrEventsSettingsView.this, JfrEventsSettingsView.this.getFrontend());
            }
        }

        private void layoutComponents()
        {
            setLayout(new BorderLayout());
            add(histogramsView.getContentPanel(), BorderLayout.CENTER);
        }

        @Override
        protected void load()
        {
            histogramsView.loadSettings();
        }

        @Override
        public boolean apply()
        {
            return histogramsView.applySettings();
        }
    }
}
