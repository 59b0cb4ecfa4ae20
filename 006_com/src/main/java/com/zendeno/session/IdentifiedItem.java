/*
 * Base for stored items that carry an id and a display name. The id is created lazily from
 * ConfigStore's next id on the first getId call, so writeTo always stores an id, even for a fresh
 * item. The name starts from the subclass's getDefaultName.
 */
package com.zendeno.session;

import com.A.A.B.chooser.Identified;
import com.welneria.framework.filedialog.Named;
import org.jdom2.Element;

public abstract class IdentifiedItem extends SessionConfigBase implements Identified, Named, Cloneable {
    private static final String ID_ATTR = "id";
    private static final String NAME_ATTR = "name";
    private String id = null;
    private String name = getDefaultName();

    protected abstract String getDefaultName();

    @Override
    public String getId() {
        if (this.id == null) {
            this.id = ConfigStore.getInstance().nextId();
        }
        return this.id;
    }

    public void setId(String id2) {
        this.id = id2;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name2) {
        this.name = name2;
    }

    @Override
    public void writeTo(Element element) {
        putAttribute(element, ID_ATTR, getId());
        putAttribute(element, "name", this.name);
    }

    @Override
    public void readFrom(Element element) {
        this.id = readAttribute(element, ID_ATTR, this.id);
        this.name = readAttribute(element, "name", this.id);
    }

    /**
     * Copies only the name, so the two items keep distinct ids.
     */
    public void copyFrom(IdentifiedItem identifiedItem) {
        this.name = identifiedItem.name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
