/*
 * Side panel that shows a script's returned string in a scrolling text area at a preferred 600 by
 * 400 size, with a title from HeapWalkerStrings and no footer.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.welneria.framework.gui.TextScrollPanel;
import com.zendeno.frontend.export.SidePanel;
import com.zendeno.frontend.views.heapwalker.HeapWalkerPanel;
import com.zendeno.frontend.views.heapwalker.HeapWalkerStrings;

import javax.swing.JComponent;

public class ScriptResultDialog extends SidePanel {
    private String text;

    public ScriptResultDialog(HeapWalkerPanel heapWalker, String text) {
        super(heapWalker.getFrontend());
        // Set before buildLayout so the text is already there if building the layout creates the
        // content.
        this.text = text;
        buildLayout();
        // Hidden only after buildLayout has run, so the footer exists at this point.
        getFooter().setVisible(false);
    }

    @Override
    protected int getPreferredWidth() {
        return 600;
    }

    @Override
    protected int getPreferredHeight() {
        return 400;
    }

    @Override
    protected JComponent createContent() {
        TextScrollPanel panel = new TextScrollPanel(text);
        return panel;
    }

    @Override
    protected String getTitle() {
        return HeapWalkerStrings.get("script.return.value.title");
    }
}
