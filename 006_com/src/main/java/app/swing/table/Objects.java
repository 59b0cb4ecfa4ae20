package app.swing.table;

import java.awt.Color;

/**
   Defines methods that provide data type conversions.
*/
class Objects {
    private static final Double ZERO_DOUBLE = new Double(0);
    private static final Integer ZERO_INTEGER = new Integer(0);

    /**
       Gets the fully-qualified cell name. The qualified name
       is the group specification followed by the name, i.e.
       group + "." + getName()
    */
    static String qualifiedName(NamedProperty spec) {
        // The group attribute must be a String or null. With group "font" and name "size" the
        // result is "font.size"; a null or empty group gives the bare name.
        String gspec = (String) spec.getAttribute(
                NamedProperty.GROUP);

        if ((gspec != null) && (gspec.length() > 0)) {
            String name = new StringBuffer()
                .append(gspec)
                .append(".")
                .append(spec.getName())
                .toString();

            if (CellSpec.mode == 0) {
                return name;
            }
        }

        return spec.getName();
    }

    /**
       Gets the fully-qualified cell name. The qualified name
       is the group specification followed by the name, i.e.
       group + "." + getName()
    */
    static String qualifiedName(CellSpec spec) {
        String gspec = (String) spec.getAttribute(CellSpec.GROUP);

        if ((gspec != null) && (gspec.length() > 0)) {
            String name = new StringBuffer()
                .append(gspec)
                .append(".")
                .append(spec.getName())
                .toString();

            // When CellSpec.mode is 0 the grouped name is returned; otherwise the bare name is.
            if (CellSpec.mode == 0) {
                return name;
            }
        }
        return spec.getName();
    }

    /**
       Gets the qualified and translated cell name.
    */
    static String localizedName(
        NamedProperty spec,
        EditorEnvironment r) {
        // The qualified name is the lookup key. Without an environment, or when the lookup gives
        // null, the qualified name itself is returned.
        String qname = qualifiedName(spec);
        String tname;

        tname = (r != null) ? r.getString(qname) : qname;

        return (tname != null) ? tname : qname;
    }

    /**
       Gets the qualified and translated cell name.
    */
    static String localizedName(CellSpec spec, EditorEnvironment r) {
        String qname = qualifiedName(spec);
        String tname;

        tname = (r != null) ? r.getString(qname) : qname;

        return (tname != null) ? tname : qname;
    }

    /**
       Gets a boolean indicating if the specified values
       differ.
    */
    static boolean differs(Object value1,
        Object value2) {
        // True unless both values are null or each equals the other. Checking equals both ways
        // catches an asymmetric equals. For example, (null, null) gives false and (x, null) gives
        // true.
        return ((value2 != null) && !value2.equals(value1)) ||
            ((value1 != null) && !(value1.equals(value2)));
    }

    /** Converts boolean to Boolean. */
    static Boolean toBooleanObject(boolean v) {
        return v ? Boolean.TRUE : Boolean.FALSE;
    }

    /** Converts value of type Object to type Boolean. */
    static Boolean asBoolean(Object value) {
        // Strings follow Boolean.valueOf, so only "true" in any case is true. Null and other types
        // give FALSE.
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            return Boolean.valueOf((String) value);
        }

        return Boolean.FALSE;
    }

    /**
     * Converts value of type Object to type Color.
     * @param value color value
     * @return color of a value: return null if a value is null otherwise
     * 		   return the default value.
     * */
    static Color asColor(Object value) {
        // Any non-null value that is not a Color maps to CellSpec.DEFAULT_COLOR rather than null.
        if (value instanceof Color) {
            return (Color) value;
        } else if (value == null) {
            return null;
        }

        return CellSpec.DEFAULT_COLOR;
    }

    /** Converts value of type Object to type Double. */
    static Number asDouble(Object value) {
        // Numbers are converted through doubleValue. Unparsable strings, null and other types give
        // the shared zero; for example, "2.5" gives 2.5 and "abc" gives 0.0.
        if (value instanceof Double) {
            return (Double) value;
        } else if (value instanceof Number) {
            return new Double(((Number) value).doubleValue());
        } else if (value instanceof String) {
            Double ret;

            try {
                ret = new Double((String) value);
            } catch (NumberFormatException ex) {
                ret = ZERO_DOUBLE;
            }

            return ret;
        }

        return ZERO_DOUBLE;
    }

    /** Converts value of type Object to type Integer. */
    static Number asInteger(Object value) {
        // Other numbers are truncated by intValue, so 2.9 gives 2. Strings must be plain integers,
        // so "2.9" gives 0.
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Number) {
            return new Integer(((Number) value).intValue());
        } else if (value instanceof String) {
            Integer ret;

            try {
                ret = new Integer((String) value);
            } catch (NumberFormatException ex) {
                ret = ZERO_INTEGER;
            }

            return ret;
        }

        return ZERO_INTEGER;
    }

    /** Converts value of type Object to type String. */
    static String asString(Object value) {
        // Null becomes the text "<null/>", so the result is never null.
        if (value == null) {
            return "<null/>";
        } else if (value instanceof String) {
            return (String) value;
        } else {
            return value.toString();
        }
    }

    /**
     * Only static helpers; no instances are made.
     */
    private Objects() {
    }
}
