/*
 * Wraps an enum value array for lookup by index or by toString text. An out-of-range index or an
 * unmatched name gives null.
 */
package com.welneria.framework.listener;

public class EnumLookup<E extends Enum<E>> {

    private E[] values;
    private String[] names;

    public EnumLookup(E[] values) { 
        this.values = values; 
    }

    /**
     * Names are built once on the first call, and the same array is returned afterwards, so all
     * callers share it.
     */
    public String[] getNames() {
        if (names == null) {
            names = new String[values.length];

            for (int i = 0; i < values.length; i++) {
                names[i] = values[i].toString();
            }
        }
        return names;
    }

    public E get(int row) {
        if (row < 0 || row >= values.length) {
            return null;
        }
        return values[row];
    }

    public E findByName(String name) {
        for (E v : values) {
            if (v.toString().equals(name)) {
                return v;
            }
        }
        return null;
    }
}
