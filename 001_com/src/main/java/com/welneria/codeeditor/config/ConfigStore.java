package com.welneria.codeeditor.config;

/**
 * Where an editor keeps its settings: the context holding the configured JDK models and the
 * completion, formatting and inspection options.
 */
public interface ConfigStore<C extends EditorModel> extends EditorHost<C> {
	EditorContext2<C> getContext();
}
