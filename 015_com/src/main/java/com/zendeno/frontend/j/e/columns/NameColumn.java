/*
 * Name column whose cell text is the class's display name in the current name format, escaped for
 * styled-label markup. Group rows also get a styled suffix with their class count; for example, a
 * group of 3 classes ends in " {[3 classes]:f:(128,128,128)}". A null escaped name skips the
 * suffix.
 */
package com.zendeno.frontend.j.e.columns;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.model.ClassGroupInfo;
import com.zendeno.core.model.ClassInstanceInfo;
import com.zendeno.core.model.ProfileItem;
import com.zendeno.frontend.views.common.table.ModelProvider;
import com.zendeno.frontend.views.common.table.columns.TextColumnBase;

public class NameColumn extends TextColumnBase {

    public NameColumn(ModelProvider model) {
        super("Name", model);
    }

    @Override
    public Object getValue(ProfileItem row) {
        ClassInstanceInfo cis = (ClassInstanceInfo) row;
        String styled = StyledLabelUtil.escape(cis.getDisplayName(getContext().getFormatSettings().getNameFormat()));
        if (cis instanceof ClassGroupInfo && styled != null) {
            ClassGroupInfo cgi = (ClassGroupInfo) cis;
            StringBuilder sb = new StringBuilder(styled);
            sb.append(" {[");
            sb.append(cgi.getClasses().size());
            sb.append(" classes]:f:(128,128,128)}");
            return sb.toString();
        } else {
            return styled;
        }
    }
}
