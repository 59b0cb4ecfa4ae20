/*
 * Supplies a list of name strings through one getter.
 */
package com.zendeno.model;

import java.util.List;

public interface NameListSource {

	List<String> getNames();

}
