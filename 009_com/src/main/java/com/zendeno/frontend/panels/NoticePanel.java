/*
 * Abstract base for a tab that shows only one centred label, carrying the notice icon and the text
 * the subclass supplies through getNoticeText. The label is created in createContentPanel and
 * refreshText re-reads the text into it; every toolbar, action, menu and export hook returns false
 * or null.
 */
package com.zendeno.frontend.panels;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.heapwalker.selection.base.SelectionContext;
import com.zendeno.frontend.heapwalker.selection.base.SelectionPanel;
import com.zendeno.frontend.heapwalker.selection.base.actions.SelectionAction;
import com.zendeno.frontend.stacktrace.ExportableView;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class NoticePanel extends SelectionPanel {

    /**
     * Null until createContentPanel runs, so refreshText must not be called before the content has
     * been built.
     */
    private JLabel noticeLabel;

    public NoticePanel(SelectionContext context) {
        super(context, false);
        setUp();
    }

    protected abstract String getNoticeText();

    @Override
    protected boolean hasToolbar() {
        return false;
    }

    @Override
    protected SelectionAction getActions() {
        return null;
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel content = new JPanel(new MigLayout("", "push[]push", "push[]push"));
        content.setBackground(EdtRunner.getBackgroundColor());
        // The text is read once here; later changes appear only through refreshText.
        noticeLabel = new JLabel(getNoticeText());
        noticeLabel.setIcon(ViewAvailability.noticeIcon);
        content.add(noticeLabel);
        return content;
    }

    protected void refreshText() {
        noticeLabel.setText(getNoticeText());
    }

    @Override
    protected Action createPrimaryAction() {
        return null;
    }

    @Override
    protected MenuBuilder createSummaryModel() {
        return null;
    }

    @Override
    protected MenuBuilder createDetailModel() {
        return null;
    }

    @Override
    public ExportableView createDataSource() {
        return null;
    }

}
