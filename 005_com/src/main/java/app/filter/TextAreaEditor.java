/*
 * Edits multi-line text in a word-wrapping JTextArea shown inside a scroll pane. The public
 * constructors build the area from the settings, then apply editability and an optional font size.
 * getComponent hands out the scroll pane, not the text area.
 */
package app.filter;

import java.awt.Color;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Editor for multi line text type options.
 */
class TextAreaEditor extends BaseEditor {
    private JScrollPane scrollPane;

    public TextAreaEditor(Settings settings, Map context) {
        this(settings, context, true);
    }

    public TextAreaEditor(Settings settings, Map context, boolean editable) {
        this(settings, context,
             new JTextArea(textOf(settings, context), rowsOf(settings, context)));

        component.setEditable(editable);
        // A null background makes the read-only area take its parent's background.
        if(!editable)
        	component.setBackground(null);

        // An optional numeric font size replaces only the size of the current font.
        Object o = settings.get("CommentOptionItem.fontSize");
        if(o instanceof Number){
            component.setFont(component.getFont().deriveFont(((Number)o).floatValue()));
        }

    }

    TextAreaEditor(Settings settings, Map context, JTextArea textArea) {
        super(settings, context, textArea);

        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        scrollPane = new JScrollPane(textArea);
        setText(settings.getDefaultText());
    }


    /**
     * Returns the background color for the editor component.
     *
     * @param enabled whether the editor is enabled
     * @return the requested color
     */
    Color backgroundFor(boolean enabled) {
        // Colors come from the look-and-feel defaults, the inactive one when disabled.
        return enabled ? UiDefaults.getColor("TextArea.background") :
              UiDefaults.getColor("TextArea.inactiveBackground");
    }

    public JComponent getComponent() {
        return scrollPane;
    }
}
