/*
 * Defines the two bases a tree's percentage values can be computed against. Each constant carries
 * a key, a numeric-string code, a localized label and a localized description. The framework
 * interfaces are answered straight from these fields: toString gives the label for display,
 * describe gives the description, getKey gives the key and matchesCode compares against the code.
 */
package com.zendeno.display.units;

import com.welneria.framework.listener.CodeMatchable;
import com.welneria.framework.listener.Describable;
import com.welneria.framework.listener.NamedEnum;
import com.zendeno.backend.MessageBundle;

import java.util.Objects;

public enum PercentageBase implements Describable, NamedEnum, CodeMatchable {
    /**
     * Key and code differ per constant, and matchesCode finds constants by code, so codes must
     * stay unique across the enum.
     */
    PARENT(
            "parent",
            "1",
            MessageBundle.getMessage("tree.percentage.base.relative"),
            MessageBundle.getText("tree.percentage.base.relative", "With this option, percentage values show the contribution to the parent node. The percentages of sibling nodes always adds up to 100%.")
    ),
    ROOT(
            "root",
            "2",
            MessageBundle.getMessage("tree.percentage.base.absolute"),
            MessageBundle.getText("tree.percentage.base.absolute", "With this option, percentage values show the contribution to the total number in the entire tree. The total number in the tree is obtained by summing the values of all top-level nodes.")
    );

    private final String key;
    private final String code;
    private final String label;
    private final String description;

    private PercentageBase(String key, String code, String label, String description) {
        this.key = key;
        this.code = code;
        this.label = label;
        this.description = description;
    }

    @Override
    public String describe() {
        return description;
    }

    @Override
    public String getKey() {
        return key;
    }


    public PercentageBase[] getAllBases() {
        return PercentageBase.values();
    }

    @Override
    public boolean matchesCode(String code) {
        // Exact, case-sensitive string comparison; a null argument never matches because every
        // constant has a non-null code.
        return this.code != null && Objects.equals(this.code, code);
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public Enum[] getValues() {
        return getAllBases();
    }
}
