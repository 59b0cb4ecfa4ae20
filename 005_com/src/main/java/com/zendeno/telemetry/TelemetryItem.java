package com.zendeno.telemetry;

import com.welneria.codegen.CodegenException;
import com.zendeno.agent.config.ChangeKind;
import com.zendeno.classpath.CompileContext;
import com.zendeno.settings.NamedItem;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Objects;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.jdom2.Element;

/**
 * Common base class for telemetry items.
 */
public abstract class TelemetryItem extends NamedItem implements Cloneable {

    private static final String ORIGINAL_NAME_ATTRIBUTE = "originalName";
    private String originalName;

    /**
     * Constructor
     *
     * @param name the name.
     */
    protected TelemetryItem(String name) {
        super(name);
    }

    protected TelemetryItem() {
    }

    /**
     * @return an item label that describes the most important attributes of this telemetry item. The full name is not included.
     */
    public abstract String getLabel();

    /**
     * Returns a signature built from the configuration of this telemetry. The name is not part of the signature.
     *
     * @return a signature that encodes the configuration of this telemetry.
     */
    public abstract String getSignature();

    /**
     * @return the original name, or {@code null} if none is set.
     */
    public String getOriginalName() {
        return originalName;
    }

    /**
     * Sets the original name.
     *
     * @param path the original name
     */
    public void normalizePath(String path) {
        // Despite its name, this only stores the given value as the original name; the current
        // name is left unchanged.
        originalName = path;
    }

    /**
     * Sets the name of this item without resetting the original name.
     *
     * @param name the new name
     */
    public void setNameKeepingOriginal(String name) {
        super.setName(name);
    }

    @Override
    public void setName(String name) {
        // Renaming through this setter clears the original name, so a later writeSettings no
        // longer emits the originalName attribute.
        super.setName(name);
        originalName = null;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        if (originalName != null) {
            writeAttribute(element, ORIGINAL_NAME_ATTRIBUTE, originalName);
        }
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);

        // A missing attribute yields null here, which restores the "no original name" state
        // instead of keeping the previous value.
        originalName = element.getAttributeValue(ORIGINAL_NAME_ATTRIBUTE);
    }

    /**
     * Returns the kinds of changes between this item and {@code other}.
     */
    @OverridingMethodsMustInvokeSuper
    public EnumSet<ChangeKind> applyTo(TelemetryItem other) {
        EnumSet<ChangeKind> changes = EnumSet.noneOf(ChangeKind.class);
        // A changed name counts as a full telemetry change, while a changed original name counts
        // as a UI-only change.
        if (!Objects.equals(this.getName(), other.getName())) {
            changes.add(ChangeKind.CUSTOM_TELEMETRIES);
        }
        if (!Objects.equals(this.getOriginalName(), other.getOriginalName())) {
            changes.add(ChangeKind.CUSTOM_TELEMETRIES_UI_ONLY);
        }
        return changes;
    }

    public void compile(CompileContext context) throws IOException, CodegenException {
    }

    /**
     * This is a shallow copy: subclasses holding mutable state must override it, as ScriptLine
     * does for its script config.
     */
    public TelemetryItem copyItem() {
        try {
            return (TelemetryItem) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copyItem so both copy paths follow any subclass override.
        return copyItem();
    }

}
