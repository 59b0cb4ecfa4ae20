/*
 * The two choices a target dialog offers, creating a new target or using an existing one. Each
 * constant formats the target's name into its own localized label.
 */
package com.zendeno.frontend.tree.actions;

import com.zendeno.frontend.toplevel.common.CommonViewsMessages;

public enum TargetType {
    NEW {
        @Override
        public String format(String objectName) {
            return CommonViewsMessages.getString("target.type.create.new.0", new Object[]{objectName});
        }
    },
    EXISTING {
        @Override
        public String format(String objectName) {
            return CommonViewsMessages.getString("target.type.existing.0", new Object[]{objectName});
        }
    };

    public abstract String format(String target);
}
