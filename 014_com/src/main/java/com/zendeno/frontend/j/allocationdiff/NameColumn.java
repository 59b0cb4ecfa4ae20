/*
 * Name column that shows each class by its display name in the session's current name format, and
 * adds the number of member classes for a group row.
 */
package com.zendeno.frontend.j.allocationdiff;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.calltree.ClassRef;
import com.zendeno.core.calltree.ItemGroup;
import com.zendeno.core.calltree.ObjectStats;
import com.zendeno.frontend.views.analysis.objects.ObjectTableView;
import com.zendeno.frontend.views.analysis.objects.columns.AbstractTextColumn;

public class NameColumn extends AbstractTextColumn
{
	public NameColumn(ObjectTableView view)
	{
		super("Name", view);
	}

	@Override
	public Object getValue(ObjectStats mi)
	{
		ClassRef cls = (ClassRef) mi;
		String name = StyledLabelUtil.escape(cls.getDisplayName(getSessionFrame().getDisplaySettings().getNameFormat()));
		// A null name is returned as is, even for a group. The suffix is appended after escaping,
		// so for a group of 3 the result ends with " {[3 classes]:f:(128,128,128)}" and that
		// suffix is not escaped.
		if (cls instanceof ItemGroup && name != null)
		{
			ItemGroup grp = (ItemGroup) cls;
			StringBuilder sb = new StringBuilder(name);
			sb.append(" {[");
			sb.append(grp.getItems().size());
			sb.append(" classes]:f:(128,128,128)}");
			return sb.toString();
		}
		else
			return name;
	}
}
