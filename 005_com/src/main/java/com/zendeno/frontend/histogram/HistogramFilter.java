/*
 * Filters events by whether a histogram metric's value lies in a selected range. The value is read
 * either from a parsed IItem through the metric or from a raw field array through a typed
 * accessor. applyContext must run for each field layout before matches, since it builds that
 * accessor from the layout's fields. Scale and units come from the metric's HistogramKind, and
 * runCallback runs the optional onSelect callback.
 */
package com.zendeno.frontend.histogram;

import com.welneria.framework.listener.ListUtil;
import com.zendeno.core.field.accessor.JfrEventReader;
import com.zendeno.core.field.accessor.TypedFieldAccessor;
import com.zendeno.frontend.settings3.HistogramColumn;
import com.zendeno.frontend.filter.AbstractLongRangeFilter;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.filter.LongRange;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.eventcalc.EventFilter;
import com.zendeno.display.units.ScaleOption;

import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.unit.IQuantity;

public class HistogramFilter extends AbstractLongRangeFilter implements EventFilter {

	private final HistogramColumn metric;
	private final Runnable onSelect;
	private TypedFieldAccessor<IQuantity> evaluator;

	public HistogramFilter(HistogramColumn metric, LongRange range) {
		this(metric, range, null);
	}

	public HistogramFilter(HistogramColumn metric, LongRange range, Runnable onSelect) {
		super(range, onSelect);
		this.metric = metric;
		this.onSelect = onSelect;
	}

	@Override
	public String columnTitle() {
		return metric.getDescribable().getName();
	}

	@Override
	public String expressionText() {
		// The lowercased metric name is passed through ListUtil.toIdentifier, with Filter
		// appended.
		return ListUtil.toIdentifier(metric.getDescribable().getName().toLowerCase()) + "Filter";
	}

	@Override
	public boolean isEquivalent(Filter other) {
		// Two filters count as equivalent when both are HistogramFilters whose metrics have the
		// same accessor key, compared by reference.
		return other instanceof HistogramFilter && ((HistogramFilter) other).metric.getAccessorKey() == metric.getAccessorKey();
	}

	@Override
	public void runCallback() {
		if (onSelect != null) {
			onSelect.run();
		}
	}

	protected long readValue(IItem item) {
		return metric.getValue(item);
	}

	@Override
	protected ScaleOption defaultScale() {
		return getKind().getScaling();
	}

	@Override
	protected StatisticsUnit units() {
		return getKind().getDataType();
	}

	private HistogramKind getKind() {
		return metric.getMetric().getKind();
	}

	@Override
	public void applyContext(JfrEventReader.MethodDescCache cache) {
		// Rebuilt for each field layout; evaluator is null until the first call.
		evaluator = TypedFieldAccessor.forAccessorKey(metric.getAccessorKey(), cache.getFields());
	}

	@Override
	public boolean matches(Object[] eventContext) {
		IQuantity value = evaluator.get(eventContext);
		if (value != null) {
			return matches(metric.toLongValue(value));
		}

		// An event whose field value is null never matches.
		return false;
	}

	@Override
	protected long extractValue(Object evaluatorContext) {
		return readValue((IItem) evaluatorContext);
	}
}
