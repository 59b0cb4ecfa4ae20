/*
 * Shows a placeholder panel in place of allocation-time data, with a settings button that offers
 * to turn allocation time recording on. It switches off the usual view parts: no buttons, no view
 * or default action, no menu models and no object set. The button's action calls getDisplayName,
 * which shows only an explanation when allocation times are disabled in the session settings;
 * otherwise it asks for confirmation, then turns recording on in the session configuration and
 * restarts profiling.
 */
package com.zendeno.frontend.bookmark.range;

import com.welneria.framework.gui.ButtonBars;
import com.welneria.framework.gui.ConfirmChoice3;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.view.BaseViewPanel;
import com.zendeno.frontend.heapwalker.view.ProfileView;
import com.zendeno.frontend.k.c.b.views.ViewAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AllocationRecordingPanel extends BaseViewPanel
{
    public static final String NO_CHRONO_NOTICE = "noChronoNotice";
    private static final Icon SETTINGS_ICON = DialogUtil.loadIcon("profiling_settings_16.png");

    /**
     * Created in initButtons and read by createContentPanel, so the button setup must run before
     * the content panel is built or createButton would be called on null.
     */
    private ToolbarAction enableAction;


    public AllocationRecordingPanel(ProfileView owner)
    {
        super(owner, false);
        initComponents();
    }

    @Override
    protected boolean showButtons()
    {
        return false;
    }

    @Override
    protected ViewAction createAction()
    {
        return null;
    }

    @Override
    protected void initButtons()
    {
        super.initButtons();
        // The anonymous subclass sets its icon and tooltip in an instance initializer; no name is
        // given, so those two values are all that label the button.
        enableAction = new ToolbarAction() {
            {
                putValue(Action.SMALL_ICON, SETTINGS_ICON);
                putValue(Action.SHORT_DESCRIPTION, HeapWalkerMessages.getString("enable.allocation.recording.description"));
            }

            @Override
            public void actionPerformed(ActionEvent event)
            {
                AllocationRecordingPanel.this.getDisplayName();
            }
        };
    }

    @Override
    protected JPanel createContentPanel()
    {
        // The push gaps on both axes centre the single row of text and button in the panel.
        JPanel panel = new JPanel(new MigLayout("", "push[]push", "push[]push"));
        panel.setBackground(SwingUtils.getControlBackgroundColor());
        // The split constraint keeps the prefix label, the button and the suffix label in one
        // cell, so they read as one line.
        panel.add(new JLabel(HeapWalkerMessages.getString("enable.allocation.time.recording.prefix")), "split");
        panel.add(ButtonBars.padButton(enableAction.createButton(false), true));
        panel.add(new JLabel(HeapWalkerMessages.getString("enable.allocation.time.recording.suffix")));
        return panel;
    }

    @Override
    protected Action getDefaultAction()
    {
        return null;
    }

    @Override
    protected MenuBuilder createPrimaryModel()
    {
        return null;
    }

    @Override
    protected MenuBuilder createSecondaryModel()
    {
        return null;
    }

    @Override
    public BasePanel getObjectSet()
    {
        return null;
    }

    private void getDisplayName()
    {
        FrontendContext sessionContext = (FrontendContext) getHeapWalker().getDescriptionContext().getContext();
        // When the session settings disable allocation times, an information message is shown and
        // the method returns without changing the configuration.
        if (sessionContext.getSessionSettings().isAllocationTimesDisabled())
        {
            DialogUtil.showMessage(
                    sessionContext.getParentWindow(),
                    HeapWalkerMessages.getString("allocation.times.not.recorded.alert"),
                    HeapWalkerMessages.getText("allocation.times.not.recorded.message", "This feature was not enabled in the profiling settings.\n" +
                            "Please enable recording of allocation times in \"Advanced Settings\" -> \"Memory Profiling\"\n" +
                            "in the session settings dialog and profile your application again."),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Only YES and NO are offered, and the returned choice decides whether anything changes.
        ConfirmChoice3 choice = DialogUtil.showEnumDialog(
                sessionContext.getParentWindow(),
                FrontendMessages.getMessage("confirm.configuration.change.alert"),
                HeapWalkerMessages.getString("enable.allocation.recording.message"),
                ConfirmChoice3.YES,
                ConfirmChoice3.NO,
                JOptionPane.QUESTION_MESSAGE);
        // On confirmation the recording flag is written to the session configuration first, then
        // profiling is restarted on the profile view with true passed, so the restart runs under
        // the new setting.
        if (choice.isAffirmative())
        {
            sessionContext.getSessionConf().setAllocationTimeRecording(true);
            DescriptionContext descriptionContext = getHeapWalker().getDescriptionContext();
            ((FrontendContext)descriptionContext.getContext()).restartProfiling(descriptionContext.getProfileView(), true);
        }
    }
}
