/*
 * Adds a persistent id and a display name to a filter list and writes both as XML attributes after
 * the list's own content.
 */
package com.zendeno.config.filter;

import com.welneria.framework.filedialog.Named;
import com.welneria.framework.model.PrimitiveNames;
import com.zendeno.config.ConfigManager;

import org.jdom2.Element;

public class NamedFilterList extends FilterList implements PrimitiveNames, Named {
    private static final String ID_ATTRIBUTE = "id";
    private static final String NAME_ATTRIBUTE = "name";
    private String id = null;
    private String name = "";

    public NamedFilterList() {
    }

    @Override
    public String getId() {
        // The id is created on first use from the config manager, so a list read without an id
        // attribute gets a new one when it is first asked for or written.
        if (this.id == null) {
            this.id = ConfigManager.getInstance().newSessionId();
        }

        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        this.writeString(element, "id", this.getId());
        this.writeString(element, "name", this.name);
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        // Keeps the current id when the attribute is absent, leaving it null until getId assigns
        // one.
        this.id = this.readString(element, "id", this.id);
        this.name = this.readString(element, "name", this.name);
    }

    public String toString() {
        return this.name;
    }
}
