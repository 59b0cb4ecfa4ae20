/*
 * Pairs an editor's settings context with its configurable for one model type.
 */
package com.welneria.codeeditor.config;

public interface EditorHost<C extends EditorModel> {
	EditorContext2<C> getContext();

	EditorConfigurable<C> getConfigurable();
}
