package com.welneria.framework.gui;

import java.util.Collections;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Provides the {@link ActionEntry} objects through which the icons of a component
 * can be read and replaced.
 */
public interface ActionSource {

    /**
     * Returns the entries whose icons can be read and replaced.
     */
    Iterable<? extends ActionEntry> getIconTargets();

    /**
     * Returns a copy of this ActionSource, or {@code null} if no copy is available.
     */
    default ActionSource cloneIconContainer() {
        return null;
    }

    /**
     * Wraps a component whose icon can be read and written through two accessors.
     */
    interface ActionEntry {
        Icon getIcon();
        void setIcon(Icon icon);
    }

    /**
     * Adapts a getter and setter pair, such as method references, into an ActionEntry.
     */
    class ActionIconEntry implements ActionEntry {

        private final Supplier<Icon> supplier;
        private final Consumer<Icon> consumer;

        public ActionIconEntry(Supplier<Icon> supplier, Consumer<Icon> consumer) {
            this.supplier = supplier;
            this.consumer = consumer;
        }

        public Icon getIcon() {
            return supplier.get();
        }

        public void setIcon(Icon icon) {
            consumer.accept(icon);
        }

    }

    class IconEntries implements ActionEntry {
        private final JLabel label;

        public static Iterable<ActionEntry> of(JLabel comp) {
            // A single, immutable entry for a label's icon.
            return Collections.singleton(new IconEntries(comp));
        }

        public IconEntries(JLabel label) {
            this.label = label;
        }

        @Override
        public Icon getIcon() {
            return label.getIcon();
        }

        @Override
        public void setIcon(Icon icon) {
            label.setIcon(icon);
        }
    }
}
