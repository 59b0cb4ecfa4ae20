/*
 * A hand-built enumeration on the retrotranslator Enum_ runtime, where each constant carries a
 * name, an ordinal, a separate numeric component id and a tracked flag. The static block registers
 * the constant array with the runtime, which valueOf then uses to resolve names. values hands out
 * copies of that array, and fromComponentId scans them to map a wire id back to a constant. Both
 * name lookup and the registration get the class object lazily and cache it in enumClass.
 */
package com.zendeno.core.comm.data;

public final class ComponentType extends net.sf.retrotranslator.runtime.java.lang.Enum_<ComponentType> {
    public static final ComponentType NONE = new ComponentType("NONE", 0, 0, false);
    public static final ComponentType SERVLET = new ComponentType("SERVLET", 1, 1, false);
    public static final ComponentType JSP = new ComponentType("JSP", 2, 2, true);
    public static final ComponentType EJB_OBJECT = new ComponentType("EJB_OBJECT", 3, 3, true);
    public static final ComponentType EJB_HOME = new ComponentType("EJB_HOME", 4, 4, true);
    /**
     * Component ids are not ordinals: this constant has ordinal 5 but id 50, and the next has
     * ordinal 6 but id 80, so id lookups must go through fromComponentId.
     */
    public static final ComponentType PAYLOAD_CLASS = new ComponentType("PAYLOAD_CLASS", 5, 50, false);
    public static final ComponentType CUMULATION_CLASS = new ComponentType("CUMULATION_CLASS", 6, 80, false);
    private int componentId;
    private boolean tracked;
    /**
     * Listed in ordinal order; values and the registration in the static block both see the
     * constants in this order.
     */
    private static final ComponentType[] constants = {
        NONE, SERVLET, JSP, EJB_OBJECT, EJB_HOME, PAYLOAD_CLASS, CUMULATION_CLASS
    };
    static Class enumClass;

    public static ComponentType[] values() {
        // A clone is returned so callers cannot reorder or overwrite the shared array.
        return (ComponentType[]) constants.clone();
    }

    public static ComponentType valueOf(String name) {
        Class c = enumClass;
        if (c == null) {
            // The array's component type yields ComponentType.class without a class literal; the
            // result is cached in enumClass for later calls.
            c = (new ComponentType[0]).getClass().getComponentType();
            enumClass = c;
        }
        return (ComponentType) net.sf.retrotranslator.runtime.java.lang.Enum_.valueOf(c, name);
    }

    public static ComponentType fromComponentId(int id) {
        ComponentType[] values;
        // Linear scan over the constants comparing component ids, e.g. id 50 returns PAYLOAD_CLASS
        // while id 5 matches nothing.
        for (int length = (values = values()).length, i = 0; i < length; i++) {
            ComponentType t = values[i];
            if (t.getComponentId() == id) return t;
        }
        // Thrown directly rather than through an assert statement, so an unknown id fails whether
        // or not assertions are enabled.
        throw new AssertionError("no component type with id " + id + " found");
    }

    private ComponentType(String name, int ordinal, int componentId, boolean tracked) {
        super(name, ordinal);
        this.componentId = componentId;
        this.tracked = tracked;
    }

    public int getComponentId() {
        return componentId;
    }

    public boolean isTracked() {
        return tracked;
    }

    // registers the constants with the retrotranslator enum runtime
    static  {
        Class c = enumClass;
        if (c == null) {
            c = (new ComponentType[0]).getClass().getComponentType();
            enumClass = c;
        }
        // Static initializers run in textual order, so by this point every constant and the
        // constants array already exist for values to copy.
        net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(c, values());
    }
}
