/*
 * Form that shows one editor for each MBean operation parameter and reads the entered values back
 * as a list of arguments. The constructor walks the parameters in order and picks a checkbox for
 * booleans, a date picker for dates, and a text field with a string converter for all other types.
 * Each editor is stored in a map keyed by its parameter. getValues walks the same list, asks each
 * editor for its value, and falls back to the parameter's own value where no editor was stored.
 * Every editor component gets a name built from the parameter's position.
 */
package com.zendeno.frontend.mbean.view;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.google.common.base.Converter;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.common.primitives.Primitives;
import com.google.common.primitives.Shorts;
import com.jidesoft.combobox.DateComboBox;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.value.converters.BigDecimalConverter;
import com.zendeno.frontend.value.converters.BigIntegerConverter;
import com.zendeno.frontend.value.converters.ByteConverter;
import com.zendeno.frontend.value.converters.CharacterConverter;
import com.zendeno.frontend.value.converters.ObjectArrayConverter;
import com.zendeno.frontend.value.converters.ObjectNameConverter;
import com.zendeno.telemetry2.ArrayTypeSupport;
import com.zendeno.telemetry2.ConversionException;
import com.zendeno.telemetry2.OperationParam;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.SimpleType;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ParameterEditorPanel
    extends JPanel
{
    /**
     * Names are EDIT_PREFIX, then an optional NULL_PREFIX, then the index: the third parameter's
     * field is named "edit_2" and its null checkbox "edit_n_2".
     */
    public static final String EDIT_PREFIX = "edit_";

    public static final String NULL_PREFIX = "n_";

    /**
     * Appended to each editor's constraints to set a width of 300.
     */
    private static final String FIELD_CONSTRAINTS = ", w 300";

    private List<OperationParam> properties;

    /**
     * Holds only parameters that got an editor; text fields without a converter are left out.
     */
    private Map<OperationParam, ValueEditor> editors = new HashMap<OperationParam, ValueEditor>();


    public ParameterEditorPanel( List<OperationParam> properties )
    {
        this.properties = properties;

        // Two columns: labels first, then a growing editor column.
        setLayout( new MigLayout( "insets 0", "[][grow]" ) );

        int index = 0;
        for ( OperationParam op : properties )
        {
            addEditor( op, index );
            index++;
        }
    }


    public List<Object> getValues()
        throws ConversionException
    {
        List<Object> args = new ArrayList<Object>();
        for ( OperationParam op : properties )
        {
            ValueEditor editor = editors.get( op );
            // No editor means the displayed text is never read, and the parameter's current value
            // is passed on unchanged.
            if ( editor != null )
            {
                try
                {
                    args.add( editor.getValue() );
                }
                catch ( Exception ex )
                {
                    // Reading stops at the first failing parameter, whose editor gets focus. Other
                    // exceptions are rewrapped with only their message.
                    editor.focusEditor();

                    if ( ex instanceof ConversionException )
                    {
                        throw (ConversionException)ex;
                    }
                    throw new ConversionException( ex.getMessage() );
                }
            }
            else
            {
                args.add( op.getValue() );
            }
        }

        return args;
    }


    private void addEditor( OperationParam op, int editIndex )
    {
        // Booleans and dates get their own editors; every other type, arrays and unsupported types
        // included, gets a text field.
        if ( op.isOfType( SimpleType.BOOLEAN ) )
        {
            addBooleanEditor( op, editIndex );
        }
        else if ( op.isOfType( SimpleType.DATE ) )
        {
            addDateEditor( op, editIndex );
        }
        else
        {
            addTextEditor( op, editIndex );
        }
    }


    private void addBooleanEditor( OperationParam op, int editIndex )
    {
        Boolean value = (Boolean)op.getValue();

        // A null value shows as unchecked. A checkbox cannot return null, so getValues yields
        // false for it.
        JCheckBox checkBox = new JCheckBox( op.getLabel(), value != null ? value : false );
        // No separate label is added: the checkbox carries the label text and skips the label
        // column on a new row.
        add( checkBox, "newline, skip, growx" + FIELD_CONSTRAINTS );

        editors.put( op, new CheckBoxEditor( checkBox ) );

        nameComponentByIndex( checkBox, editIndex );
    }


    private void addDateEditor( OperationParam op, int editIndex )
    {
        addLabel( op );

        DateComboBox dcb = new DateComboBox();
        dcb.setTimeDisplayed( true );
        // Shows both date and time in the default locale's long format.
        dcb.setFormat( DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.LONG ) );
        dcb.setDate( (Date)op.getValue() );
        add( dcb, "growx" + FIELD_CONSTRAINTS );

        editors.put( op, new DateEditor( dcb ) );

        nameComponentByIndex( dcb, editIndex );
    }


    private void addTextEditor( OperationParam op, int editIndex )
    {
        addLabel( op );

        Converter<String, ?> converter = createConverter( op );
        // Array parameters always get the split so the help label shares the text field's cell;
        // nullable parameters need it for the null checkbox.
        boolean nullable = converter instanceof ObjectArrayConverter || op.isNullable();

        JTextField textField = new JTextField( formatValue( op, converter ) );
        add( textField, "growx" + FIELD_CONSTRAINTS + ( nullable ? ", split" : "" ) );

        if ( converter instanceof ObjectArrayConverter )
        {
            Class<?> type = ( (ObjectArrayConverter)converter ).getType();
            // Primitives.unwrap gives the primitive where one exists, so an element type of
            // Integer is shown as int.
            String caption = FrontendMessages.getMessage( "value.is.array.of.0.values", new Object[] { Primitives.unwrap( type ).getName() } );
            if ( type == String.class )
            {
                caption += SwingLafUtils.htmlBreak() + FrontendMessages.getMessage( "quote.empty.strings" );
            }
            caption += SwingUtils.doubleLineBreak() + FrontendMessages.getMessage( "empty.values.are.null.values" );

            HelpLabel helpLabel = new HelpLabel( caption, new JComponent[] { textField } );
            add( helpLabel );
        }

        JCheckBox nullCheckBox = null;
        if ( op.isNullable() )
        {
            // Checked from the start when the current value is null. While it is checked,
            // TextEditor returns null whatever the field contains.
            nullCheckBox = new JCheckBox( "null", op.getValue() == null );
            SwingUtils.bindToToggleInverted( textField, nullCheckBox, true );
            add( nullCheckBox );

            nameComponent( nullCheckBox, NULL_PREFIX, editIndex );
        }

        if ( converter instanceof ObjectArrayConverter )
        {
            JLabel infoLabel = new JLabel( FrontendMessages.getMessage( "use.0.to.separate.array.elements", new Object[] { ";" } ) );
            add( SwingUtils.flattenTextFieldBorder( infoLabel ), "newline, skip, spanx" );
        }

        // Without a converter the field only displays the value. No editor is stored, so edits
        // made in it are not read.
        if ( converter != null )
        {
            editors.put( op, new TextEditor( textField, converter, nullCheckBox, op.getTypeName() ) );
        }

        nameComponentByIndex( textField, editIndex );
    }


    private void nameComponentByIndex( JComponent c, int editIndex )
    {
        nameComponent( c, "", editIndex );
    }


    private void nameComponent( JComponent c, String prefix, int editIndex )
    {
        c.setName( EDIT_PREFIX + prefix + editIndex );
    }


    private void addLabel( OperationParam opp )
    {
        JLabel label = new JLabel( opp.getLabel() );
        add( label, "newline" );
    }


    @SuppressWarnings( "unchecked" )
    private String formatValue( OperationParam op, Converter<String, ?> converter )
    {
        // The converter's reverse turns the value into text in the same form the converter parses.
        // Guava converters map null to null, which leaves the field empty; without a converter
        // toString is used instead.
        Object value = op.getValue();
        if ( converter != null )
        {
            return (String)( (Converter)converter.reverse() ).convert( value );
        }

        return value != null ? value.toString() : null;
    }


    @SuppressWarnings( { "unchecked" } )
    private Converter<String, ?> createConverter( OperationParam op )
    {
        if ( op.isOfType( SimpleType.INTEGER ) )
        {
            return Ints.stringConverter();
        }
        else if ( op.isOfType( SimpleType.LONG ) )
        {
            return Longs.stringConverter();
        }
        else if ( op.isOfType( SimpleType.FLOAT ) )
        {
            return Floats.stringConverter();
        }
        else if ( op.isOfType( SimpleType.DOUBLE ) )
        {
            return Doubles.stringConverter();
        }
        else if ( op.isOfType( SimpleType.SHORT ) )
        {
            return Shorts.stringConverter();
        }
        else if ( op.isOfType( SimpleType.BYTE ) )
        {
            return ByteConverter.getInstance();
        }
        else if ( op.isOfType( SimpleType.CHARACTER ) )
        {
            return CharacterConverter.getInstance();
        }
        else if ( op.isOfType( SimpleType.BIGINTEGER ) )
        {
            return BigIntegerConverter.getInstance();
        }
        else if ( op.isOfType( SimpleType.BIGDECIMAL ) )
        {
            return BigDecimalConverter.getInstance();
        }
        else if ( op.isOfType( SimpleType.OBJECTNAME ) )
        {
            return ObjectNameConverter.getInstance();
        }
        else if ( op.isOfType( SimpleType.STRING ) )
        {
            return Converter.identity();
        }
        else if ( op.getOpenType() instanceof ArrayType )
        {
            // Arrays get a converter only when ArrayTypeSupport accepts the type. The element
            // class is loaded from the element open type's name, and the flag passed is true for
            // arrays that are not primitive arrays. An unsupported type, or a class that cannot be
            // loaded, falls through to null.
            ArrayType arrayType = ( (ArrayType)op.getOpenType() );
            if ( ArrayTypeSupport.isSupported( arrayType ) )
            {
                try
                {
                    Class<?> type = Class.forName( arrayType.getElementOpenType().getTypeName() );
                    return new ObjectArrayConverter( type, !arrayType.isPrimitiveArray() );
                }
                catch ( ClassNotFoundException ex )
                {
                    ex.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Common form of the three editors: read the current value, and move focus to the component
     * when reading fails.
     */
    private static abstract class ValueEditor
    {
        public abstract Object getValue();


        public abstract void focusEditor();
    }

    private static class CheckBoxEditor
        extends ValueEditor
    {
        private JCheckBox checkBox;


        public CheckBoxEditor( JCheckBox checkBox )
        {
            this.checkBox = checkBox;
        }


        @Override
        public Object getValue()
        {
            return checkBox.isSelected();
        }


        @Override
        public void focusEditor()
        {
            checkBox.requestFocus();
        }
    }


    private static class DateEditor
        extends ValueEditor
    {
        private DateComboBox dateBox;


        public DateEditor( DateComboBox dcb )
        {
            dateBox = dcb;
        }


        @Override
        public Object getValue()
        {
            return dateBox.getDate();
        }


        @Override
        public void focusEditor()
        {
            dateBox.requestFocus();
        }
    }


    private static class TextEditor
        extends ValueEditor
    {
        private JTextField textField;

        private Converter<String, ?> converter;

        private JCheckBox nullBox;

        private String typeName;


        public TextEditor( JTextField textField, Converter<String, ?> converter, JCheckBox nullBox, String typeName )
        {
            this.textField = textField;
            this.converter = converter;
            this.nullBox = nullBox;
            this.typeName = typeName;
        }


        @Override
        public Object getValue()
        {
            // A checked null box wins over any text in the field.
            if ( nullBox != null && nullBox.isSelected() )
            {
                return null;
            }

            // Surrounding whitespace is dropped first, so " 42 " with the int converter gives 42.
            String text = textField.getText().trim();
            try
            {
                return converter.convert( text );
            }
            catch ( Exception ex )
            {
                StringBuilder errorMsg = new StringBuilder();
                // Type names beginning with "[" are array descriptors and are shown in verbose
                // form; other names are used as given.
                String tname = typeName.startsWith( "[" ) ? SignatureParser.getVerbose( typeName ) : typeName;
                errorMsg.append( "Could not convert \"" ).append( text ).append( "\" to " ).append( tname );
                // The reason line is added only when the cause has a non-empty message; the cause
                // itself is kept on the thrown exception.
                if ( !ex.getMessage().isEmpty() )
                {
                    errorMsg.append( "\n\nReason: " ).append( ex.getMessage() );
                }
                throw new ConversionException( errorMsg.toString(), ex );
            }
        }


        @Override
        public void focusEditor()
        {
            textField.requestFocus();
        }
    }
}
