package com.welneria.codeeditor.config;

import java.util.List;

/**
 * Editor settings for a single code editor context. They are persisted through EditorSettingsIo.
 */
public interface EditorContext2<C extends EditorModel> {
	void reset();

	/** Persists the settings through EditorSettingsIo. */
	void save();

	C getModel();

	/** The Javadoc root used for the index page and for external links: a directory or an http(s) URL. */
	String getJavadocRoot();

	String getName();

	List<C> getModels();

	void setModels(List<C> models);

	/** Reads the list of configured JDKs again, after it was changed elsewhere (the JDK dialog). */
	void refreshJdks();

	boolean isAutoImport();

	void setAutoImport(boolean autoImport);

	boolean isInsertStubs();

	void setInsertStubs(boolean insertStubs);

	boolean isAutoPopup();

	void setAutoPopup(boolean autoPopup);

	/**
	 * Number of rows shown in the code completion lookup popup.
	 */
	int getLookupHeight();

	void setLookupHeight(int lookupHeight);

	boolean isUseEclipseProfile();

	void setUseEclipseProfile(boolean useEclipseProfile);

	String getEclipseProfile();

	void setEclipseProfile(String eclipseProfile);

	boolean isFormatBlockOnClosingBrace();

	void setFormatBlockOnClosingBrace(boolean formatBlockOnClosingBrace);

	int getTabSize();

	void setTabSize(int tabSize);

	ProblemsLevel getProblemsLevel();

	void setProblemsLevel(ProblemsLevel problemsLevel);
}
