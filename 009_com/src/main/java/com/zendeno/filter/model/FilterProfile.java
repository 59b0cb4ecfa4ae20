/*
 * Adds an id and a display name to a filter pattern set, so it can be stored and referenced as a
 * named profile. The id is made lazily on first request. XML reading and writing let the parent
 * set handle its rules first and then handle the two extra attributes.
 */
package com.zendeno.filter.model;

import com.welneria.framework.entity.Identifiable;
import com.welneria.framework.entity.Named;
import com.zendeno.model.Configuration;

import org.jdom2.Element;

/**
 * Extends the basic class by an ID and a name.
 */
public class FilterProfile extends FilterSet implements Identifiable, Named {

    private static final String ID_ATTR = "id";
    private static final String NAME_ATTR = "name";

    private String id = null;
    private String name = "";

    @Override
    public String getId() {
        if (id == null) {
            id = Configuration.getInstance().createUniqueId();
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
    public void write(Element element) {
        super.write(element);
        // Goes through getId rather than the field, so a profile that never had an id still gets
        // one when it is written.
        writeAttribute(element, ID_ATTR, getId());
        writeAttribute(element, NAME_ATTR, name);
    }

    @Override
    public void read(Element element) {
        super.read(element);
        id = readAttribute(element, ID_ATTR, id);
        name = readAttribute(element, NAME_ATTR, name);
    }

    @Override
    public String toString() {
        return name;
    }

}
