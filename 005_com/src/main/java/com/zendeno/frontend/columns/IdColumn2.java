/*
 * Derives an id column from another typed column, sharing its accessor key, value type and
 * context, with a localized name built from the base column's name; values become text through a
 * supplied function.
 */
package com.zendeno.frontend.columns;

import com.zendeno.frontend.views.jfr.JfrMessages;

public class IdColumn2<T> extends IdColumn<T> {

	private final IdTextProvider<T> idTextProvider;

	@FunctionalInterface
	public interface IdTextProvider<T> {
		
		String getIdText(T value);
	}

	public IdColumn2(TypedColumn<T> basedOn, IdTextProvider<T> idTextProvider) {
		super(JfrMessages.getString("0.id.column", new Object[]{basedOn.getName()}), basedOn.getAccessorKey(), basedOn.columnType(), basedOn.getContext());
		this.idTextProvider = idTextProvider;
	}

	@Override
	public String format(T id) {
		// A null id gives an empty string without calling the provider.
		return id == null ? "" : idTextProvider.getIdText(id);
	}
}
