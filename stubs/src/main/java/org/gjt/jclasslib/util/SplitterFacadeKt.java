// Stand-in for the jclasslib library's SplitterFacadeKt (not served): only the members this project calls.
package org.gjt.jclasslib.util;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

/**
 * Holds the factory the class-file browser uses for each of its split panes, so an application
 * can supply its own split-pane class. Without one, a plain JSplitPane is used.
 */
public final class SplitterFacadeKt {

    /** Whether the two components stand side by side or one above the other. */
    public enum SplitDirection {
        HORIZONTAL, VERTICAL
    }

    /** Makes a split pane holding the two components, the first left of or above the second. */
    @FunctionalInterface
    public interface SplitterFactory {
        SplitterFacade create(SplitDirection direction, JComponent first, JComponent second);
    }

    private static SplitterFactory splitterFactory = SplitterFacadeKt::createDefaultSplitter;

    private SplitterFacadeKt() {
    }

    public static SplitterFactory getSplitterFactory() {
        return splitterFactory;
    }

    public static void setSplitterFactory(SplitterFactory factory) {
        splitterFactory = factory != null ? factory : SplitterFacadeKt::createDefaultSplitter;
    }

    private static SplitterFacade createDefaultSplitter(SplitDirection direction, JComponent first, JComponent second) {
        JSplitPane splitPane = new JSplitPane(
                direction == SplitDirection.HORIZONTAL ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT,
                true, first, second);
        splitPane.setResizeWeight(0.3);
        return () -> splitPane;
    }
}
