/*
 * Lists the inspection categories. Each one pairs a display label with an icon loaded through
 * DialogUtil in the enum constructor.
 */
package com.zendeno.frontend.inspection.type;

import com.zendeno.frontend.DialogUtil;

import javax.swing.Icon;

public enum InspectionType {
    DUPLICATE("Duplicate objects", "inspections_duplicate"),
    COLLECTIONS("Collections & Arrays", "inspections_collections"),
    REFERENCE("Reference & field analysis", "inspections_references"),
    WEAK_REFERENCES("Weak references", "inspections_weak"),
    STACK_REFERENCES("Stack references", "inspections_stack"),
    THREAD_LOCALS("Thread locals", "inspections_thread"),
    CLASSES("Classes & Class loaders", "inspections_classes"),
    CUSTOM("Custom inspections", "inspections_custom");

    private Icon icon;
    private String label;

    InspectionType(String label, String iconName) {
        this.label = label;
        // The file name is the base name plus _16.png; for example DUPLICATE loads
        // inspections_duplicate_16.png. This happens when the enum is first initialized.
        icon = DialogUtil.loadIcon(iconName + "_16.png");
    }

    public Icon getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return label;
    }
}
