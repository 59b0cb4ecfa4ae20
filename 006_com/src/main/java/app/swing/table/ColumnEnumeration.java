/*
 * Enumerates the three columns of a FixedColumnModel in index order, toggle, names and then
 * values, using position as the cursor.
 */
package app.swing.table;

import java.util.Enumeration;

class ColumnEnumeration implements Enumeration {


    private final FixedColumnModel model;
    int position;


    ColumnEnumeration(FixedColumnModel model) {
        this.model = model;
        position = 0;
    }


    public boolean hasMoreElements() {
        return position < 3;
    }


    public Object nextElement() {
        switch (position) {

            case 0:
                position++;
                return model.toggleColumn;

            case 1:
                position++;
                return model.namesColumn;

            case 2:
                position++;
                return model.valuesColumn;

        }
        // Once all three have been returned, further calls yield null and position stays at 3.
        return null;
    }

}
