package com.zendeno.frontend;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.DialogOption;
import com.zendeno.frontend.probes.SessionContext;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Icons and dialogs of the session views.
 */
public class GuiHelper {

    public static final Icon INFO_ICON = CommonIcons.loadCommonIcon("information_16.png");
    public static final Icon emptyIcon = Resources.EMPTY_ICON;

    public static ImageIcon loadIcon(String fileName) {
        return FrontendUtil.loadImage(fileName);
    }

    /**
     * Asks for a confirmation over the frame of the session. The dialog offers the accepting
     * option of the given set (OK for the OK/Cancel set named by CANCEL) and Cancel; the default
     * option has the focus. Closing the dialog is Cancel.
     */
    public static DialogOption showConfirmDialog(SessionContext context, String title, String message,
                                                 DialogOption options, DialogOption defaultOption, int messageType) {
        DialogOption[] buttons = {options.isAccepted() ? options : DialogOption.OK, DialogOption.CANCEL};
        int choice = JOptionPane.showOptionDialog(context.getFrame(), message, title, JOptionPane.OK_CANCEL_OPTION,
                messageType, null, buttons, defaultOption);
        return choice < 0 ? DialogOption.CANCEL : buttons[choice];
    }
}
