/*
 * HTML text pane for command link descriptions and footers, drawn in the native dialog font; when
 * SwingLafUtils.isAlloyLaf() holds, it installs an anti-aliasing editor pane UI.
 */
package com.welneria.framework.gui.commandlink;

import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.laf.BasicAntiAliasEditorPaneUI;
import com.install4j.runtime.util.WindowsLafHelper;

import java.awt.Font;

public class DescriptionPane extends HtmlTextPane {
    public DescriptionPane(String desc) {
        super(desc);
        if (SwingLafUtils.isAlloyLaf()) {
            setUI(new BasicAntiAliasEditorPaneUI());
        }
    }

    @Override
    protected Font getTextFont() {
        return WindowsLafHelper.getNativeDialogFont();
    }
}
