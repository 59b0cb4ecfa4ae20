/*
 * Options dialog for the class tracker that edits the tracked classes or packages and the liveness
 * mode held in the session's class tracker configuration. initComponents builds the entry list and
 * the liveness chooser, and createMainPanel stacks them with the list growing. Each time the
 * dialog opens, setDialogVisible reloads both from the configuration. apply validates the result,
 * writes it back and saves the shared Configuration. Afterwards isSelectionChanged tells the
 * caller whether the last apply changed the liveness mode.
 */
package com.zendeno.frontend.classtracker;

import com.zendeno.config.ClassTrackerConfig;
import com.zendeno.model.Configuration;
import com.zendeno.config.option.ObjectScope;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.base.ProbeData;
import com.zendeno.frontend.liveness.LivenessChooser;
import com.zendeno.frontend.sections.common.dialogs.TargetDialog;
import com.zendeno.frontend.allocation2.Messages2;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The options dialog of the class tracker for selecting the tracked classes
 * or packages and the liveness mode.
 */
public class ClassTrackerOptionsDialog extends TargetDialog
{
    private static final int WIDTH = 350;
    private static final int HEIGHT = -400;

    private AddClassDialogHelper trackerPanel;
    private LivenessChooser feedsPanel;
    private boolean selectionChanged;

    public ClassTrackerOptionsDialog(MainFrame frontend)
    {
        super(frontend, Messages2.getMessage("class.tracker.options.title"));
    }

    protected MainFrame getFrontend()
    {
        return (MainFrame)super.getParentFrame();
    }

    @Override
    public void setDialogVisible(boolean set)
    {
        // Reloading on every open drops edits left from an earlier canceled use. It also resets
        // the change flag, so a cancel reports no change.
        if (set) {
            ClassTrackerConfig conf = getSessionConfig();
            feedsPanel.setMode(conf.getLivenessMode());
            trackerPanel.setItems(conf.getEntries());
            selectionChanged = false;
        }
        super.setDialogVisible(set);
    }

    public boolean isSelectionChanged()
    {
        return selectionChanged;
    }

    @Override
    protected int getPreferredWidth()
    {
        return WIDTH;
    }

    @Override
    protected int getPreferredHeight()
    {
        return HEIGHT;
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();
        // The session panel serves as the entry resolver, and its recording state is read once,
        // when this panel is built.
        trackerPanel = new AddClassDialogHelper(getDialogComponent(),
                getMainFrame().getSessionPanel(),
                getMainFrame().getSessionPanel().isRecordingActive());
        feedsPanel = new LivenessChooser();
    }

    @Override
    protected JComponent createMainPanel()
    {
        JPanel mainPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[grow][]"));
        mainPanel.add(trackerPanel, "grow");
        mainPanel.add(createOptionsPanel(), "growx");
        return mainPanel;
    }

    private JPanel createOptionsPanel()
    {
        JPanel feedsPanelWrapper = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
        feedsPanelWrapper.add(new JLabel(Messages2.getMessage("liveness.mode.label")));
        feedsPanel.addTo(feedsPanelWrapper);
        return feedsPanelWrapper;
    }

    @Override
    protected String getScopeText()
    {
        return Messages2.buildHtmlMessage(
                "class.tracker.object.scope",
                "The \"{0}\" view has a \"{1}\" action in the context menu that lets you conveniently add selected classes to the class tracker.").format(
                        ObjectScope.RECORDED_OBJECTS,
                        Messages2.getMessage("add.to.class.tracker.action"));
    }

    @Override
    protected String getInstructions()
    {
        return Messages2.getMessage("select.tracked.classes.or.packages.label");
    }

    @Override
    protected boolean apply()
    {
        // An empty list is refused with a message and false, before anything is written, so at
        // least one entry always stays configured.
        if (trackerPanel.getItemCount() == 0) {
            Resources.showMessage(getDialogComponent(),
                    Messages2.getMessage("select.one.class.or.package.alert"),
                    null, 2);
            return false;
        }

        ClassTrackerConfig conf = getSessionConfig();
        // Compared before setLivenessMode overwrites the old mode. Only a mode change sets the
        // flag; adding or removing entries leaves it false.
        selectionChanged = conf.getLivenessMode() != feedsPanel.getMode();
        conf.setEntries(trackerPanel.getResultItems());
        conf.setLivenessMode(feedsPanel.getMode());

        // Saved only after both the entries and the mode are set, so the stored configuration
        // holds them together.
        Configuration.getInstance().save();
        return true;
    }

    private ClassTrackerConfig getSessionConfig()
    {
        return getFrontend().getSessionConf().getClassTrackerConfig();
    }

    @Override
    protected ProbeData getParentFrame()
    {
        // Returns the same frame as getFrontend, typed as ProbeData for the base dialog.
        return getFrontend();
    }
}
