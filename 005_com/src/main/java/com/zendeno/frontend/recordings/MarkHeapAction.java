/*
 * Marks every object currently on the heap of the profiled JVM as old and records that moment on
 * the session timeline. The command result only triggers a status-bar notice. The timeline marker
 * is added right away, without waiting for the command.
 */
package com.zendeno.frontend.recordings;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.snapshot.NullData;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.SessionPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class MarkHeapAction extends ToolbarAction {
    /**
     * Public so other code can reuse it, and it is also the icon of the completion notice.
     */
    public static final Icon smallIcon = DialogUtil.loadIcon("mark_heap_16.png");
    private static final Icon largeIcon = DialogUtil.loadIcon("mark_heap_24.png");

    private FrontendContext frame;

    public MarkHeapAction(FrontendContext frame) {
        this.frame = frame;
        setName(FrontendMessages.getMessage("mark.heap.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("mark.heap.description"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        setToolbarText(FrontendMessages.getMessage("mark.heap.toolbar"));

        // Starts disabled, and code outside this class has to enable it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // NullData means no payload is expected, so the callback ignores its argument and only
        // shows the notice.
        frame.getEventBus().getCommandExecutor().execute(CommandType.HEAP_DUMP_MARK_OLD, null, NullData.class,
                entries -> frame.getStatusBar().showNotification(FrontendMessages.getText("all.instances.old",
                        "All instances that are currently on the heap<br/>have been marked as old."), smallIcon));
        SessionPanel currentSessionPanel = frame.getSessionPanel();
        // The marker is stamped with the panel's elapsed time at the click, not when the command
        // completes.
        currentSessionPanel.addEvent(new TimelineMarker(BookmarkType.MARK_HEAP, currentSessionPanel.getElapsedTime()), currentSessionPanel);
    }
}
