/*
 * Declares the code editor's settings: the chosen Java options and JRE path, classpath entries, an
 * enabled flag, a timeout in milliseconds, an error limit, the reported problem level and
 * strictness.
 */
package com.welneria.editor.settings;

import java.util.List;

public interface EditorSettings {
	public void reset();

	public JavaOptions getOptions();

	public String getJrePath();

	public List getClasspathEntries();

	public void setClasspathEntries(List vector);

	public boolean isEnabled();

	public void setEnabled(boolean flag);

	public int getTimeout();

	public void setTimeout(int millis);

	public int getMaxErrors();

	public void setMaxErrors(int n);

	public ProblemLevel getLevel();

	public void setLevel(ProblemLevel level);

	public boolean isStrict();

	public void setStrict(boolean flag);
}
