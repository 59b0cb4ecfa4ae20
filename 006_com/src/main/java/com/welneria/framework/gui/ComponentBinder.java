package com.welneria.framework.gui;

import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The GUI helpers of {@link SwingLafUtils} under the name the views use, with the thread and
 * HTML helpers they call in addition.
 */
public class ComponentBinder extends EditorUiUtils {

    /**
     * The small icon of the expand and collapse actions: none of its own.
     */
    public static final Icon SMALL_ICON = emptyIcon;

    protected ComponentBinder() {
    }

    // ---- threads

    /**
     * Runs the task on a new background thread.
     */
    public static void runInBackground(Runnable task) {
        Thread thread = new Thread(task, "background task");
        thread.setDaemon(true);
        thread.start();
    }

    public static void invokeOnEdt(Runnable task) {
        runOnEdt(task);
    }

    /**
     * Calls the task on the event dispatch thread and returns its result.
     */
    public static <T> T invokeOnEdt(Callable<T> task) {
        return callOnEdt(task);
    }

    public static <T> T invokeAndGet(Callable<T> task) {
        return callOnEdt(task);
    }

    /**
     * Runs the task on the event dispatch thread: directly when called there, else later.
     */
    public static void bind(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Gives the scroll pane the style of the views.
     */
    public static void bind(JScrollPane scrollPane) {
        makeScrollPaneTransparent(scrollPane);
    }

    // ---- panels and HTML

    public static JPanel titledPanel(String title) {
        return createTitledPanel(title);
    }

    public static String join(List<String> lines) {
        return htmlBulletList(lines);
    }

    public static String formatList(List<String> lines) {
        return htmlBulletList(lines);
    }

    public static String getLineBreak() {
        return htmlBreak();
    }

    public static String getParagraphSeparator() {
        return "<br><br>";
    }

    /**
     * A detail after a text, in a smaller font; empty for none.
     */
    public static String formatDetail(String detail) {
        return detail == null || detail.isEmpty() ? "" : "<br><small>" + detail + "</small>";
    }
}
