// Stand-in for the IDE's action system, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.actionSystem;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.AbstractButton;
import com.intellij.openapi.actionSystem.ex.CustomComponentAction;

public class ActionManager {
    private static final ActionManager INSTANCE = new ActionManager();
    private final Map<String, AnAction> actions = new LinkedHashMap<>();

    public static ActionManager getInstance() {
        return INSTANCE;
    }

    public AnAction getAction(String id) {
        return actions.get(id);
    }

    public void registerAction(String id, AnAction action) {
        actions.put(id, action);
    }

    public void registerAction(String id, AnAction action, com.intellij.openapi.extensions.PluginId pluginId) {
        actions.put(id, action);
    }

    public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
        return new PanelToolbar(place, group);
    }

    /** Data context that asks each DataProvider from the component up to the window. */
    public static DataContext dataContextOf(Component component) {
        return dataId -> {
            for (Component c = component; c != null; c = c.getParent()) {
                if (c instanceof DataProvider) {
                    Object data = ((DataProvider) c).getData(dataId);
                    if (data != null) {
                        return data;
                    }
                }
            }
            return null;
        };
    }

    private static final class PanelToolbar implements ActionToolbar {
        private final String place;
        private final ActionGroup group;
        private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        private JComponent target;

        PanelToolbar(String place, ActionGroup group) {
            this.place = place;
            this.group = group;
        }

        public JComponent getComponent() {
            return panel;
        }

        public DataContext getToolbarDataContext() {
            return dataContextOf(target != null ? target : panel);
        }

        public JComponent getTargetComponent() {
            return target;
        }

        public void setTargetComponent(JComponent component) {
            target = component;
        }

        public void setReservePlaceAutoPopupIcon(boolean reserve) {
        }

        public void updateActionsImmediately() {
            panel.removeAll();
            AnActionEvent probe = new AnActionEvent(null, getToolbarDataContext(), place, new Presentation());
            for (AnAction action : group.getChildren(probe)) {
                if (action instanceof Separator) {
                    continue;
                }
                Presentation presentation = new Presentation(action.getTemplatePresentation().getText());
                presentation.setIcon(action.getTemplatePresentation().getIcon());
                presentation.setDescription(action.getTemplatePresentation().getDescription());
                action.update(new AnActionEvent(null, getToolbarDataContext(), place, presentation));
                if (!presentation.isVisible()) {
                    continue;
                }
                JComponent component;
                if (action instanceof CustomComponentAction) {
                    component = ((CustomComponentAction) action).createCustomComponent(presentation);
                } else {
                    AbstractButton button = action instanceof ToggleAction ? new JToggleButton() : new JButton();
                    button.setText(presentation.getIcon() == null ? presentation.getText() : null);
                    button.setIcon(presentation.getIcon());
                    button.setToolTipText(presentation.getDescription() != null ? presentation.getDescription() : presentation.getText());
                    button.setEnabled(presentation.isEnabled());
                    if (action instanceof ToggleAction) {
                        button.setSelected(((ToggleAction) action).isSelected(new AnActionEvent(null, getToolbarDataContext(), place, presentation)));
                    }
                    button.addActionListener(ev -> {
                        action.actionPerformed(new AnActionEvent(null, getToolbarDataContext(), place, presentation));
                        updateActionsImmediately();
                    });
                    component = button;
                }
                panel.add(component);
            }
            panel.revalidate();
            panel.repaint();
        }
    }
}
