/*
 * Pairs a source string with a list of SourceEdit items.
 */
package com.welneria.codeeditor.analysis;

import java.util.List;

public interface AnalysisRecord {

	String getSource();
	List<SourceEdit> getItems();

}
