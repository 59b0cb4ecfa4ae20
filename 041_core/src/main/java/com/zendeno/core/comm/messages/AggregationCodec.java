/*
 * Maps each aggregation level to a numeric id sent on the wire, a display label and a string key,
 * and looks a constant up again from its key or label. A null key or label gives METHOD, while an
 * unknown non-null one gives null.
 */
package com.zendeno.core.comm.messages;

public enum AggregationCodec implements KeyedValue {

    METHOD(0, "Methods ", "method"),
    CLASS(1, "Classes ", "class"),
    PACKAGE(2, "Packages ", "package"),
    J2EE_COMPONENTS(3, "Java EE Components ", "component");

    /**
     * METHOD is left out, so this list holds only CLASS, PACKAGE and J2EE_COMPONENTS, three of the
     * four constants.
     */
    private static final AggregationCodec[] SUPPORTED = new AggregationCodec[]{CLASS, PACKAGE, J2EE_COMPONENTS};

    public static AggregationCodec[] getSupported() {
        return SUPPORTED;
    }

    public static AggregationCodec fromKey(String key) {
        if (key == null) {
            return METHOD;
        }
        AggregationCodec[] values = values();
        for (int i = 0; i < values.length; i++) {
            AggregationCodec a = values[i];
            if (a.getKey().equals(key)) {
                return a;
            }
        }
        return null;
    }

    public static AggregationCodec fromLabel(String label) {
        if (label == null) {
            return METHOD;
        }
        AggregationCodec[] values = values();
        for (int i = 0; i < values.length; i++) {
            AggregationCodec a = values[i];
            // Only the stored label is trimmed before comparing, so "Classes" matches CLASS while
            // "Classes " with its trailing space matches nothing and returns null.
            if (a.getLabel().trim().equals(label)) {
                return a;
            }
        }
        return null;
    }

    private int id;
    private String label;
    private String key;

    AggregationCodec(int id, String label, String key) {
        this.id = id;
        this.label = label;
        this.key = key;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return key;
    }

    public String toString() {
        return this.label;
    }


}
