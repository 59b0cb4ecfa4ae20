package app.swing.table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener for action events (button clicks) on radio buttons in a 
 * radio button group editor.
 * 
 */
class RadioButtonListener implements ActionListener 
{
    private final RadioButtonGroupEditor editor;
    private final int index;

    /**
     * Constructs a listener adapter for <code>editor</code> that
     * responds to action events on button <code>index</code>.
     */
    RadioButtonListener( 
        RadioButtonGroupEditor editor, final int index 
    )
    {
        super();

        this.editor = editor;
        this.index = index;
    }

    /**
     * Selects the option of the clicked button in the editor and fires a
     * change event on the editor to which it listens.
     * 
     * @param e the action event of the button.
     */
    public void actionPerformed( ActionEvent e )
    {
        // Read before the index moves, so the event reports the previous option. Clicks bypass
        // setValue, so no vetoable change is fired.
        final Object oldValue = this.editor.getValue();

        RadioButtonGroupEditor.setSelectedIndex( this.editor, this.index );

        this.editor.fireChange( 
            oldValue, 
            RadioButtonGroupEditor.getOptions( this.editor ).get( this.index ) 
        );
    }

}
