/*
 * Object set panel that shows only a centered notice asking the user to enable allocation time
 * recording, with an inline settings button. Selection boxes, the view action, the use action,
 * both menu models and the selection steps are switched off by returning false or null. Clicking
 * the button either explains that the data was not recorded, or asks for a yes/no confirmation. On
 * yes it turns on allocation time recording in the session configuration and reapplies the heap
 * walker's view settings.
 */
package com.zendeno.frontend.heap.bookmarks;

import com.welneria.framework.gui.ButtonLayoutUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.views.heapwalker.HeapWalker;
import com.zendeno.frontend.views.heapwalker.objectset.ObjectSetOwner;
import com.zendeno.frontend.objectset.panel.ObjectSetPanel;
import com.zendeno.frontend.heap.actions2.ViewAction;
import com.zendeno.settings.SessionConfig;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class NoChronoNoticeView
    extends ObjectSetPanel
{
    public static final String NOTICE_KEY = "noChronoNotice";
    private static final Icon profilingIcon = IconLoader.loadImage("profiling_settings_16.png");
    private ToolbarAction recordAction;


    public NoChronoNoticeView(ObjectSetOwner ownerModel)
    {
        super(ownerModel, false);
        initComponents();
    }

    @Override
    protected boolean hasSelectionBoxes()
    {
        return false;
    }

    @Override
    protected ViewAction createAction()
    {
        return null;
    }


    @Override
    protected void createButtons()
    {
        super.createButtons();

        // Created here because createContentPanel builds its button from this action, so that
        // panel depends on createButtons having run first.
        recordAction = new ToolbarAction() {
            {
                putValue(SMALL_ICON, profilingIcon);
                putValue(SHORT_DESCRIPTION, "Enable allocation call stack recording for this session");
            }

            @Override
            public void actionPerformed(ActionEvent e)
            {
                createBoxPanel();
            }
        };
    }

    @Override
    protected JPanel createContentPanel()
    {
        // The push gaps on both sides of the single column and row center the notice in the white
        // panel.
        JPanel panel = new JPanel(new MigLayout("", "push[]push", "push[]push"));
        panel.setBackground(Color.WHITE);

        // split lets the label, the button and the closing label share one cell, so they read as
        // one line of text with the button inline.
        panel.add(new JLabel("Please enable allocation time recording in the"), "split");
        panel.add(ButtonLayoutUtils.applyButtonStyle(recordAction.createButton(false), true));
        panel.add(new JLabel("profiling settings in order to view data."));
        return panel;
    }

    @Override
    protected Action createUseAction()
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
    public ExportableView getSelectionSteps()
    {
        return null;
    }


    private void createBoxPanel()
    {
        SessionFrame owner = (SessionFrame)getOwner().getHeapWalker().getFrame();

        // If the controller already reports allocation times enabled, only an information message
        // is shown and no setting changes; otherwise the user is asked to confirm.
        if (owner.getController().isAllocationTimeEnabled())
        {
            IconLoader.showMessage(owner.getDialogParent(),
                                   "Allocation times were not recorded",
                                   "This feature was not enabled in the profiling settings.\n" +
                                   "Please enable recording of allocation times on the \"Features\" tab\n" +
                                   "of the profiling settings dialog and profile your application again.",
                                   1);
        }
        else if (IconLoader.showEnumOption(owner.getDialogParent(),
                                        "Confirm configuration change",
                                        "Would you like to enable allocation time recording for this session?",
                                        YesNo.YES, YesNo.NO, 3).isYes())
        {
            // On confirmation, allocation time recording is switched on in the session config and
            // its allocation detail is reset. Then the heap walker's current view settings are
            // reapplied through its frame.
            SessionConfig sessionConf = owner.getSessionConf();
            sessionConf.setAllocationTimeRecording(true);
            sessionConf.setAllocationDetail("");

            HeapWalker heapWalker = getOwner().getHeapWalker();
            ((SessionFrame)heapWalker.getFrame()).applyViewSettings(heapWalker.getViewSettings(), true);

        }
    }
}
