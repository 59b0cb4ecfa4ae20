// Stand-in for the IDE's context menu installer, which only the IntelliJ IDEA host supplies.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class PopupHandler {
    public static void installUnknownPopupHandler(JComponent component, ActionGroup group, ActionManager actionManager) {
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                show(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                show(e);
            }

            private void show(MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                JPopupMenu menu = new JPopupMenu();
                AnActionEvent probe = new AnActionEvent(null, ActionManager.dataContextOf(component), "popup", new Presentation());
                for (AnAction action : group.getChildren(probe)) {
                    if (action == null || action instanceof Separator) {
                        continue;
                    }
                    JMenuItem item = new JMenuItem(action.getTemplatePresentation().getText());
                    item.addActionListener(ev -> action.actionPerformed(new AnActionEvent(null,
                            ActionManager.dataContextOf(component), "popup", action.getTemplatePresentation())));
                    menu.add(item);
                }
                menu.show(component, e.getX(), e.getY());
            }
        });
    }
}
