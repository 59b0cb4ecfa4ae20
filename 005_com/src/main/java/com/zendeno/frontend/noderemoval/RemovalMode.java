/*
 * Defines the three ways a selected call tree node can be removed. Each mode supplies a short
 * localized label and an HTML description for the removal window, and both take the current
 * statistics unit so the wording can switch between time and allocation terms.
 */
package com.zendeno.frontend.noderemoval;

import com.zendeno.core.calltree.request.ThreadRef;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.bookmarks.CommonMessages;

public enum RemovalMode
{
	ALL_INVOCATIONS
	{
		@Override
		public String getLabel(StatisticsUnit unit)
		{
			return CommonMessages.getString("removal.mode.all.invocations");
		}

		@Override
		public String getDescription(ThreadRef level, StatisticsUnit unit)
		{
			// The level must not be null here, because its toString fills the {0} placeholder of
			// the description.
			return CommonMessages.buildHtml("removal.mode.all.invocations",
				"All invocations of the {0} in this view together with their entire subtrees will be removed.")
				.format(level.toString());
		}
	},
	SUB_TREE
	{
		@Override
		public String getLabel(StatisticsUnit unit)
		{
			return CommonMessages.getString("removal.mode.sub.tree");
		}

		@Override
		public String getDescription(ThreadRef level, StatisticsUnit unit)
		{
			return CommonMessages.getHtml("removal.mode.sub.tree",
				"Only the selected subtree will be removed, other invocations of the same method will remain untouched.");
		}
	},
	SELF_VALUE
	{
		@Override
		public String getLabel(StatisticsUnit unit)
		{
			return CommonMessages.getString("removal.mode.self.value.0", selfUnitName(unit));
		}

		@Override
		public String getDescription(ThreadRef level, StatisticsUnit unit)
		{
			return CommonMessages.buildHtml("removal.mode.self.value.0",
				"The {0} of the selected method will be <b>set to zero</b>, the structure of subtree will not be changed." +
				"<p>This is especially useful if you have a container node with substantial {0} like <tt>Thread.run</tt> due to unprofiled classes," +
				" and the percentages in the subtree are small with respect to that value.</p>").format(selfUnitName(unit));
		}
	}
	;

	public abstract String getLabel(StatisticsUnit unit);

	public abstract String getDescription(ThreadRef level, StatisticsUnit unit);

	/**
	 * True for SUB_TREE and SELF_VALUE, false for ALL_INVOCATIONS and for null; the removed-nodes
	 * dialog uses it to decide whether to copy a node's full path or just the node.
	 */
	public static boolean keepsOtherInvocations(RemovalMode mode)
	{
		return mode == RemovalMode.SUB_TREE || mode == RemovalMode.SELF_VALUE;
	}

	/**
	 * SIZE maps to "self-allocations" and every other unit to "self-time"; the same text fills {0}
	 * in both the SELF_VALUE label and its description.
	 */
	private static String selfUnitName(StatisticsUnit unit)
	{
		return unit == StatisticsUnit.SIZE ? "self-allocations" : "self-time";
	}
}
