/*
 * Supplies a name, title and description, and applies given Java options.
 */
package com.welneria.editor.settings;

public interface TextProvider {
	public String getName();
	public String getTitle();
	public String getDescription();

	public void apply(JavaOptions javaOptions);
}
