// Stand-in for the IDE's binary file type, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

public class UserBinaryFileType implements FileType {
    private String name;
    private String description;
    private Icon icon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDefaultExtension() {
        return "";
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public boolean isBinary() {
        return true;
    }
}
