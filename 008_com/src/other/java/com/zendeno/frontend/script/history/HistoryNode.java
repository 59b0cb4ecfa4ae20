/*
 * Wraps a HistoryRecord as a tree node that sorts newer records first and shows its age as a short
 * relative text. Months are taken as 30 days and years as 365 days.
 */
package com.zendeno.frontend.script.history;

import com.common.util.swing.tree.SortableNode;
import com.common.util.swing.tree.TreeNodeBase;

public class HistoryNode extends TreeNodeBase<HistoryRecord> {
	public static final long MILLIS_PER_MINUTE = 60000;
	public static final long MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60;
	public static final long MILLIS_PER_DAY = MILLIS_PER_HOUR * 24;
	public static final long MILLIS_PER_MONTH = MILLIS_PER_DAY * 30;
	public static final long MILLIS_PER_YEAR = MILLIS_PER_DAY * 365;
	private HistoryRecord record;
	
	public HistoryNode(HistoryRecord record) {
		this.record = record;
	}
	
	@Override
	public HistoryRecord getRecord() {
		return record;
	}

	@Override
	public String getSubtitle() {
		return "";
	}
	
	@Override
	public int compareTo(SortableNode obj) {
		if (obj instanceof HistoryNode) {
			// The difference is the other record's time minus this one's, so a newer record gets
			// -1 and sorts ahead; for example, 2000 against 1000 gives -1000, and -1000 becomes
			// -1.
			long diff = ((HistoryNode)obj).getRecord().getTime() - record.getTime();
			return (diff < 0) ? -1 : (diff > 0) ? 1 : 0;							
		}
		return super.compareTo(obj);
	}	
	
	@Override
	public String toString() {
		// The divisions are integer divisions, so each count is truncated before rounding:
		// 7,199,999 ms gives "1 hours ago".
		long delta = System.currentTimeMillis() - record.getTime();
		if (delta < MILLIS_PER_MINUTE) {
			return "Moments ago";
		}
		if (delta < MILLIS_PER_HOUR) {
			return Math.round(delta / MILLIS_PER_MINUTE) + " minutes ago";
		}
		if (delta < MILLIS_PER_DAY) {
			return Math.round(delta / MILLIS_PER_HOUR) + " hours ago";
		}
		if (delta < MILLIS_PER_MONTH) {
			return Math.round(delta / MILLIS_PER_DAY) + " days ago";
		}
		if (delta < MILLIS_PER_YEAR) {
			return Math.round(delta / MILLIS_PER_MONTH) + " months ago";
		}
		return Math.round(delta / MILLIS_PER_YEAR) + " years ago";
	}

}
