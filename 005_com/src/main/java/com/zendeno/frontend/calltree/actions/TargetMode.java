/*
 * Two target choices, create new or use existing, each turning a target name into its localized
 * label by passing the name as the message's single argument.
 */
package com.zendeno.frontend.calltree.actions;

import com.zendeno.frontend.bookmarks.CommonMessages;

public enum TargetMode {
    NEW {
        @Override
        public String formatLabel(String targetName) {
            return CommonMessages.getString("target.type.create.new.0", new Object[]{targetName});
        }
    },
    EXISTING {
        @Override
        public String formatLabel(String targetName) {
            return CommonMessages.getString("target.type.existing.0", new Object[]{targetName});
        }
    };

    public abstract String formatLabel(String str);
}
