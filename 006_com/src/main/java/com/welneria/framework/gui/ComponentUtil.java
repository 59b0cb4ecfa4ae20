package com.welneria.framework.gui;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The GUI helpers of {@link SwingLafUtils} under the name the settings panels use, with the
 * enabled-state bindings and panel helpers they call in addition.
 */
public class ComponentUtil extends EditorUiUtils {

    /**
     * A component made of other components, which are enabled and registered together with it.
     */
    public interface CompositeComponent {
        Collection<JComponent> getSubComponents();
    }

    protected ComponentUtil() {
    }

    public static <T extends JComponent> T enableWith(T component, JComponent source) {
        return bindEnabled(component, source);
    }

    public static <T extends JComponent> T enabledBy(T component, JComponent source) {
        return bindEnabled(component, source);
    }

    /**
     * The component is enabled while the button model is selected.
     */
    public static <T extends JComponent> T enabledWhen(T component, ButtonModel model) {
        Runnable update = () -> component.setEnabled(model.isEnabled() && model.isSelected());
        model.addChangeListener(e -> update.run());
        update.run();
        return component;
    }

    public static String toHtmlList(List<String> lines) {
        return htmlBulletList(lines);
    }

    public static JLabel styleLabel(JLabel label) {
        return prepareLabel(label);
    }

    public static JPanel createSectionPanel(String title) {
        return createTitledPanel(title);
    }

    /**
     * Runs the action on the component and returns it.
     */
    public static <T extends JComponent> T applyTo(T component, Consumer<? super T> action) {
        action.accept(component);
        return component;
    }
}
