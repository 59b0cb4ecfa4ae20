/*
 * A BasePanel that shows a ProgressPanel centered by MigLayout, with the given message as its
 * status text. ShownHiddenListener, attached last, sets the progress value to -1 when the panel is
 * shown and to 0 when it is hidden.
 */
package com.zendeno.frontend.d.b.panels;

import com.zendeno.frontend.ui.ProgressPanel;
import com.zendeno.frontend.export.BaseViewPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A BasePanel which contains only a centered progress display with a message.
 */
public class MessagePanel extends BasePanel
{
    ProgressPanel messageView;
    private String message;

    public MessagePanel(BaseViewPanel controller, String message)
    {
        super(controller);
        // Must be assigned before initView, which reads it for the status text.
        this.message = message;
        initView();
        initLayout();
        initListeners();
    }

    private void initView()
    {
        messageView = new ProgressPanel();
        messageView.getProgress().setStatusText(message);
    }

    private void initLayout()
    {
        setLayout(new MigLayout("align 50% 50%", "[]", "[]"));
        add(messageView);
    }

    private void initListeners()
    {
        addComponentListener(new ShownHiddenListener(this));
    }

}
