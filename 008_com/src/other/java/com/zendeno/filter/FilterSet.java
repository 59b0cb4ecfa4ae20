/*
 * Names a filter container with a lazily assigned id and a display name, both written as
 * attributes after the filters. getId draws an id from AnalysisCache only on its first call while
 * the field is null. readXml hands the current id and name to the read helpers after the filters
 * are read.
 */
package com.zendeno.filter;

import com.common.base.identity.Identified;
import com.common.base.identity.Named;
import com.zendeno.model.AnalysisCache;

import org.jdom.Element;

public class FilterSet extends FilterContainer implements Named, Identified {
	
	private static final String ID_ATTR = "id";
	private static final String NAME_ATTR = "name";
	
	private String id = null;
	private String name = "";

    @Override
    public String getId() {
		if (id == null) {
			id = AnalysisCache.getInstance().nextId();
		}
		return id;
	}

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        // Calling getId rather than using the field means a set that has never been asked for its
        // id gets one before it is written.
        writeString(element, ID_ATTR, getId());
        writeString(element, NAME_ATTR, name);
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        id = readString(element, ID_ATTR, id);
        name = readString(element, NAME_ATTR, name);
    }

    @Override
    public String toString() {
        return name;
    }
    
    public void addTo(FilterList filterList) {
        // copy the filters by serializing this set and reading it into a new one
        String serialized = writeToString();
        FilterSet filterSet = new FilterSet();
        filterSet.readFromString(serialized);
        // The target list receives the temporary set's list, a different list object from this
        // set's own.
        filterList.setFilters(filterSet.getFilters());
    }

}
