/*
 * The two choices offered by TargetSelectionDialog; each constant builds its radio-button text
 * from its own message key, with the target name as the single format argument.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.frontend.FrontendMessages;

public enum TargetType
{
    NEW {
        @Override
        public String getLabel(String targetName)
        {
            return FrontendMessages.getMessage("target.type.create.new.0", new Object[]{targetName});
        }
    },
    EXISTING {
        @Override
        public String getLabel(String targetName)
        {
            return FrontendMessages.getMessage("target.type.existing.0", new Object[]{targetName});
        }
    };

    public abstract String getLabel(String targetName);
}
