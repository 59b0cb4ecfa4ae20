/*
 * Root-path display for a call tree that supplies its dialog title and message and can add a reset
 * button driven by a reset action. A static helper adds the root to a descriptor list as a labeled
 * parameter named callTreeRoot.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree.actions.ResetRootAction;

import java.util.List;

import javax.swing.JButton;

public class CallTreeRootPanel extends RootPathDisplay
{
    /**
     * Component name given to the reset button so it can be looked up by name.
     */
    public static final String RESET_ROOT_BUTTON_NAME = "resetRootButton";

    /**
     * Stays null when the panel is built without the reset button.
     */
    private JButton resetRootButton;

    public static void addRootParameters(List<ItemDescriptor> descriptors, List<ObjectLocation> treeRoot,
                                         SessionPanel sessionPanel)
    {
        addParameter(descriptors, CommonMessages.getString("call.tree.root.parameter.label"), "callTreeRoot", treeRoot, sessionPanel);
    }

    public CallTreeRootPanel(FrontendContext frontend, ResetRootAction resetRootAction, boolean showResetButton)
    {
        super(frontend);

        // When the button is wanted, it is created from the action, given the remove icon and its
        // name, and held to the combo box height in the layout.
        if (showResetButton)
        {
            resetRootButton = resetRootAction.createButton(false);
            resetRootButton.setIcon(CommonIcons.removeIcon);
            resetRootButton.setName(RESET_ROOT_BUTTON_NAME);
            add(configureButton(resetRootButton), "h " + ThemeColors.comboBoxHeight);
        }
    }

    @Override
    protected String getDialogTitle()
    {
        return CommonMessages.getString("call.tree.root.title");
    }

    @Override
    protected String getDialogMessage()
    {
        return CommonMessages.getString("call.tree.root.stacktrace.label");
    }

    /**
     * Clears the minimum size before the button is added; subclasses can override this to adjust
     * the button.
     */
    protected JButton configureButton(JButton button)
    {
        button.setMinimumSize(null);
        return button;
    }
}
