// Stand-in for the IDE's UI utilities, which only the IntelliJ IDEA host supplies.
package com.intellij.util.ui;

import java.awt.Component;
import java.awt.Insets;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class UIUtil {
    public static void addInsets(JComponent component, Insets insets) {
        component.setBorder(BorderFactory.createCompoundBorder(component.getBorder(),
                BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right)));
    }

    public static Icon getQuestionIcon() {
        return UIManager.getIcon("OptionPane.questionIcon");
    }

    @SuppressWarnings("unchecked")
    public static <T extends Component> T getParentOfType(Class<? extends T> type, Component component) {
        return (T) SwingUtilities.getAncestorOfClass(type, component);
    }
}
