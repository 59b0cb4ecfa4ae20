/*
 * Gives a filter list an id and a display name, and saves both as attributes next to the rules
 * that FilterList writes.
 */
package com.zendeno.filter;

import com.welneria.framework.model.Identifiable;
import com.welneria.framework.model.Named;
import com.zendeno.config.ConfigManager;

import org.jdom2.Element;

/**
 * 筛选列表
 *
 * <pre>
 * 筛选规则的集合, 如包含/排除列表
 * </pre>
 */
public class NamedFilterList extends FilterList implements Identifiable, Named {
    private static final String ID_ATTR = "id";
    private static final String NAME_ATTR = "name";
    /**
     * 筛选列表id
     */
    private String cachedId = null;
    /**
     * 筛选列表名称
     */
    private String displayName = "";

    @Override
    public String getId() {
        // The id is taken from ConfigManager's session id sequence only when first requested, and
        // the list keeps it after that.
        if (cachedId == null) {
            cachedId = ConfigManager.getInstance().nextSessionId();
        }

        return cachedId;
    }

    @Override
    public String getName() {
        return displayName;
    }

    @Override
    public void setName(String name) {
        this.displayName = name;
    }

    @Override
    public void writeTo(Element element) {
        super.writeTo(element);
        // Saving calls getId, so saving a list that has no id yet allocates one.
        writeAttribute( element, ID_ATTR, getId() );
        writeAttribute( element, NAME_ATTR, displayName );
    }

    @Override
    public void readFrom(Element element) {
        super.readFrom(element);
        // The current values are passed to readAttribute as fallbacks. If cachedId ends up null,
        // the next getId allocates a new id.
        cachedId = readAttribute( element, ID_ATTR, cachedId);
        displayName = readAttribute( element, NAME_ATTR, displayName);
    }

    @Override
    public String toString() {
        return displayName;
    }
}
