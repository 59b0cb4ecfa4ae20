package app.swing.table;

import javax.swing.JRadioButton;

/**
 * Supports the creation of radio buttons on an as-needed basis.
 * 
 */
interface ButtonFactory 
{

    /**
     * Creates a radio button for the given option value.
     * 
     * @param value the value represented by the button.
     * @return a radio button that represents <code>value</code>.
     */
    JRadioButton createButton( Object value );
}
