package app.swing.table;

import javax.swing.JRadioButton;

import graph.transform.Converter;
import graph.transform.DefaultConverters;

/**
 * The default factory for the construction of radio buttons.
 * 
 */
class DefaultButtonFactory implements ButtonFactory 
{
    private final RadioButtonGroupEditor editor;
    private LocalizedStrings resources;
    private final String keyPrefix;

    private Converter resolver;

    /**
     * Constructs a factory that assists in the construction of radio buttons
     * for the <code>editor</code>.
     * 
     * @param editor the radio button group.
     * @param resources the localized strings for labels.
     */
    public DefaultButtonFactory( 
        RadioButtonGroupEditor editor, 
        LocalizedStrings resources 
    )
    {
        super();

        this.editor = editor;
        this.resources = resources;
        this.resolver = DefaultConverters.getDefault();

        final Object outerPrefix = editor.cellSpec.getProperty( 
            CellSpec.PREFIX_KEY 
        );

        // For example, a prefix property "dlg" and label "Mode" give "dlg.Mode.VALUE."; an option
        // RED then looks up "dlg.Mode.VALUE.RED".
        this.keyPrefix = 
            ( ( outerPrefix != null ? outerPrefix.toString() + "." : "" ) ) +
            editor.cellSpec.getLabel() + ".VALUE.";
    }

    /**
     * Returns a radio button that represents the given option value.
     */
    public JRadioButton createButton( Object value )
    {
        final String label;
        // The null marker is matched by identity and gets an empty label.
        if ( value == CellSpec.NULL_VALUE )
        {
            label = "";
        } else if( value != null && this.resources != null ) {
            label = this.resources.getString( this.keyPrefix + value.toString() );
        } else {
            // A null value, or missing strings, goes to the converter. With a null value there is
            // no class to take, so Object's class is used.
            label = this.resolver.convert( 
                value, value != null ? value.getClass() : 
                ( RadioButtonGroupEditor.objectClass != null ?
                  RadioButtonGroupEditor.objectClass : 
                  ( RadioButtonGroupEditor.objectClass = RadioButtonGroupEditor.classForName ( "java.lang.Object" ) ) ) 
            );
        }

        final JRadioButton button = new JRadioButton( label );

        return button;
    }

}
