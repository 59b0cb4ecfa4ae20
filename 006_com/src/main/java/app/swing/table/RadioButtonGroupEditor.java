package app.swing.table;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.beans.PropertyVetoException;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * An editor for one of a fixed set of values, rendered as radio buttons.
 * 
 */
class RadioButtonGroupEditor extends BaseEditor 
{
    /**
     * The cell property holding the alignment marker for this editor.
     */
    public static final String EDITOR_ALIGNMENT_KEY =
        "JRadioButtonGroupEditor.alignment";

    /**
     * The cell property holding the button factory that is used to create
     * radio buttons.
     */
    public static final String EDITOR_FACTORY_KEY =
        "JRadioButtonGroupEditor.buttonFactory";

    /**
     * The short name of the alignment setting.
     */
    public static final String ALIGNMENT_KEY = "alignment";

    /**
     * The short name of the button factory setting.
     */
    public static final String FACTORY_KEY = "factory";

    /**
     * A marker that lays the radio buttons out in a single row.
     */
    public static final AlignmentMarker HORIZONTAL_ALIGNMENT = 
        new AlignmentMarker();

    /**
     * A marker that lays the radio buttons out in a single column.
     */
    public static final AlignmentMarker VERTICAL_ALIGNMENT = 
        new AlignmentMarker();

    /**
     * selectedIndex is -1 until an option is chosen. nullButton joins the button group but is
     * never added to the panel; selecting it clears every visible option, and its enabled state is
     * the stored enabled flag of the editor.
     */
    private OptionList options;
    private int selectedIndex;
    private JRadioButton[] radioButtons;
    private JRadioButton nullButton;
    private JPanel panel;
    private AlignmentMarker alignment;
    private ButtonFactory buttonFactory;

    /**
     * Constructs a radio button editor for the given cell specification and
     * localization strategy.
     */
    public RadioButtonGroupEditor( 
        CellSpec spec, LocalizedStrings strings 
    )
    {
        super( spec );

        // Only an OptionsCellSpec supplies option values; any other spec gets an editor with no
        // buttons.
        Object[] options;
        if( spec instanceof OptionsCellSpec ) {
            options = ((OptionsCellSpec)spec).getOptionValues();
            initialize( spec, strings, options );
        } else {
            initialize( spec, strings, null );
        }
    }

    /**
     * Constructs a radio button editor for the given cell specification,
     * localization strategy, and set of values.
     */
    public RadioButtonGroupEditor( 
        CellSpec spec, 
        LocalizedStrings strings, 
        Object[] options 
    )
    {
        super( spec );

        initialize( spec, strings, options );
    }

    /* Initializes this editor for the given cell specification and
     * option values. */
    private void initialize(
        CellSpec spec, LocalizedStrings strings, Object[] options
    )
    {
        // A property that is missing or not an AlignmentMarker falls back to the vertical layout.
        final Object alignment = spec.getProperty( EDITOR_ALIGNMENT_KEY );
        if( alignment != null && alignment instanceof AlignmentMarker ) {
            this.alignment = (AlignmentMarker)alignment;
        } else {
            this.alignment = VERTICAL_ALIGNMENT;
        }

        // A factory property that is missing or of another type is replaced by a
        // DefaultButtonFactory built from the given strings.
        final Object factory = spec.getProperty( EDITOR_FACTORY_KEY );
        if( factory != null && factory instanceof ButtonFactory ) {
            this.buttonFactory = (ButtonFactory)factory;
        } else {
            this.buttonFactory = new DefaultButtonFactory( this, strings );
        }

        this.options = new OptionList( options );
        // Null options give an empty button array, so the loop below creates no buttons.
        this.radioButtons = options != null ? 
            new JRadioButton[ options.length ] : 
            new JRadioButton[ 0 ];
        this.selectedIndex = -1;
        final ButtonGroup group = new ButtonGroup();

        // Added to the group after the option buttons, so selecting it can clear the selection
        // even after an option was picked.
        this.nullButton = new JRadioButton();
        this.nullButton.setSelected( false );

        for( int i = 0; i < this.radioButtons.length; i++ ) {
            final int index = i;

            this.radioButtons[ i ] = this.buttonFactory.createButton( 
                options[ i ]
            );
            this.radioButtons[ i ].setSelected( false );
            this.radioButtons[ i ].addActionListener(
                new RadioButtonListener( this, index )
            );
            group.add( this.radioButtons[ i ] );
        }

        group.add( this.nullButton );
        // These run before the panel exists; setEnabled skips the panel while it is still null.
        setSelected( spec.isSelected() );
        setEnabled( spec.isEnabled() );

        // Horizontal alignment uses a GridBag row; every other marker gets a one-column grid.
        if( this.alignment == HORIZONTAL_ALIGNMENT ) {
            createGridBagPanel();
        } else {
            createGridPanel();
        }

        // The initial value is applied only when the spec did not ask for the null button to be
        // selected.
        if( !isSelected() ) {
            setValue( spec.getInitialValue() );
        }
    }

    /* Creates a simple grid panel containing the radio buttons of this
     * editor. */
    private void createGridPanel()
    {
        this.panel = alignment == HORIZONTAL_ALIGNMENT ? 
            new JPanel( new GridLayout( 1, radioButtons.length ) ) : 
            new JPanel( new GridLayout( radioButtons.length, 1 ) );

        for( int i = 0; i < this.radioButtons.length; i++ ) {
            this.panel.add( this.radioButtons[ i ] );
        }
    }

    /* Creates a GridBag panel including the radio buttons for this editor. */
    private void createGridBagPanel()
    {
        this.panel = new JPanel( new GridBagLayout() );

        // Every button but the last keeps its preferred width and a 5 pixel right gap. The last
        // one takes weightx 1, so it absorbs the spare width and the row stays packed to the left.
        for( int i = 0; i < this.radioButtons.length; i++ ) {
            final GridBagConstraints constraints = new GridBagConstraints();

            constraints.anchor = GridBagConstraints.WEST;

            if( i < this.radioButtons.length - 1 ) {
                constraints.fill = GridBagConstraints.NONE;
                constraints.weightx = 0;
                constraints.insets = new Insets( 0, 0, 0, 5 );
            } else {
                constraints.fill = GridBagConstraints.HORIZONTAL;
                constraints.weightx = 1;
            }

            constraints.gridx = i;
            constraints.gridy = 0;
            this.panel.add( this.radioButtons[ i ], constraints );
        }
    }

    /* Getters and Setters for this CellEditor. */

    /**
     * Returns the option value corresponding to the selected radio button.
     */
    public Object getValue()
    {
        // The index is -1 until an option is chosen; OptionList decides what that index yields.
        return this.options.get( this.selectedIndex );
    }

    /**
     * Selects the option for <code>value</code> and fires change events
     * using the property name of this editor and the given value.
     * 
     * @param value the value to select.
     */
    public void setValue( final Object value )
    {
        final Object oldValue = getValue();

        // If the old and new are different there may be some changes to
        // be made, otherwise we'll ignore the request.
        if( Objects.differs( oldValue, value ) ) {

            // Notify listeners that we are trying to change the value and
            // give them an opportunity to veto the request.
            try {
                // The change can be vetoed. In that case the button at the current index is
                // reselected, so the display reverts.
                fireVetoableChange( 
                    this.propertyName, oldValue, value
                );
            } catch( PropertyVetoException e ) {
                this.radioButtons[ this.selectedIndex ].setSelected( true );
                return;
            }

            // If there is a new index for the given value, select the
            // corresponding option and fire a change event.
            final int index = this.options.indexOf( value );
            if( index < -1 ) return;

            this.selectedIndex = index;
            this.radioButtons[ index ].setSelected( true );
            // The event carries the stored option, not the value passed in.
            fireChange( oldValue, this.options.get( index ) );
        }
    }

    /**
     * Returns true if the radio buttons in this editor are enabled and
     * false otherwise.
     */
    public boolean isEnabled()
    {
        final boolean enabled = this.nullButton.isEnabled();

        return enabled;
    }

    /**
     * Enables all radio buttons if <code>enabled</code> is true, disables
     * them otherwise.
     * 
     * @param enabled true to enable the radio buttons, false to disable them.
     */
    public void setEnabled( boolean enabled )
    {
        final boolean oldValue = this.nullButton.isEnabled();

        if( oldValue != enabled ) {
            for( int i = 0; i < this.radioButtons.length; i++ ) {
                this.radioButtons[ i ].setEnabled( enabled );
            }

            // The panel does not exist yet while the editor is initialized.
            if( this.panel != null ) {
                this.panel.setEnabled( enabled );
            }
            this.nullButton.setEnabled( enabled );

            // The two values differ here, so !oldValue equals the new state.
            fireEnabledChange( oldValue, !oldValue );
        }
    }

    /**
     * Returns true if the null radio button is selected, and false
     * otherwise.
     */
    public boolean isSelected()
    {
        return this.nullButton.isSelected();
    }

    /**
     * Selects the null radio button if <code>selected</code> is true and
     * fires a change event if the selection state differs.
     * 
     * @param selected the new selection state.
     */
    public void setSelected( boolean selected )
    {
        final boolean oldValue = this.nullButton.isSelected();

        if( oldValue != selected ) {
            // Only true changes a button, and selecting the null button deselects every option.
            // Passing false changes no button, but the event still fires.
            if( selected ) this.nullButton.setSelected( true );

            fireSelectedChange( oldValue, selected );
        }
    }

    /**
     * Returns the JComponent that represents this editor in a Swing
     * component hierarchy.
     */
    public JComponent getComponent()
    {
        return this.panel;
    }

    /* Sets the selected index of the editor on behalf of its button
     * listeners. */
    static int setSelectedIndex( RadioButtonGroupEditor editor, int index )
    {
        // Called by button clicks. It fires no event and no veto check; the caller fires the
        // change itself.
        editor.selectedIndex = index;
        return index;
    }

    /* Returns the option values of the editor for its button listeners. */
    static OptionList getOptions( RadioButtonGroupEditor editor )
    {
        return editor.options;
    }

    /**
     * Cache for the Object class. DefaultButtonFactory fills it on first use.
     */
    static Class objectClass;

    /* Loads a class by name, turning a missing class into an error. */
    static Class classForName( String className )
    {
        try {
            // The checked exception becomes an error, so callers need no catch clause.
            return Class.forName( className );
        } catch( java.lang.ClassNotFoundException shouldNeverHappen ) {
            throw new java.lang.NoClassDefFoundError( 
                shouldNeverHappen.getMessage() 
            );
        }
    }

}
