package com.zendeno.frontend;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SelectionListDialog;

import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

/**
 * Multi-select list dialog for trigger group IDs, with an Enable/Disable radio pair added to the
 * toolbar panel and no filter. The dialog is not disposed on hide, so its selection and radio
 * state can still be read after it closes.
 */
public class TriggerGroupDialog extends SelectionListDialog
{
    private static final String SETTINGS_KEY = "zendeno.sessions.triggers.enableDisable";
    private static final int WIDTH = 350;
    private static final int HEIGHT = 350;

    private RadioButtonGroup selector;

    public TriggerGroupDialog(FrontendFrame frame)
    {
        super(frame.getWindowHandle(), null, "Select Trigger Group IDs", "Available trigger group IDs:", WIDTH, HEIGHT);
    }
    
    public boolean isEnableSelected()
    {
        // selector is null until createButtons has run.
        return selector.getSelected() == TriggerGroupAction.ENABLE;
    }

    @Override
    protected boolean shouldDisposeOnHide()
    {
        return false;
    }

    @Override
    protected int getSelectionMode()
    {
        return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
    }

    @Override
    protected String getHelpKey()
    {
        return SETTINGS_KEY;
    }

    @Override
    protected void createButtons()
    {
        super.createButtons();
        // selector is created here, and wrapWithToolBar then adds its two buttons to the panel.
        selector = new RadioButtonGroup(TriggerGroupAction.values());
    }
    
    @Override
    protected String getBottomConstraints()
    {
        return "[]0[]";
    }

    @Override
    protected void wrapWithToolBar(JPanel panel)
    {
        panel.add(selector.getButton(TriggerGroupAction.ENABLE));
        panel.add(selector.getButton(TriggerGroupAction.DISABLE));
    }

    @Override
    protected boolean hasFilter()
    {
        return false;
    }
}
