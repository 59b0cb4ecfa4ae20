// Stand-in for the IDE's description of gutter icons that can be switched off, which only the IntelliJ IDEA host supplies.
package com.intellij.codeInsight.daemon;

import javax.swing.Icon;

public abstract class GutterIconDescriptor {
    public abstract String getName();

    public Option[] getOptions() {
        return new Option[0];
    }

    public static class Option extends GutterIconDescriptor {
        private final String id;
        private final String name;
        private final Icon icon;
        private boolean enabled = true;

        public Option(String id, String name, Icon icon) {
            this.id = id;
            this.name = name;
            this.icon = icon;
        }

        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        public Icon getIcon() {
            return icon;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
