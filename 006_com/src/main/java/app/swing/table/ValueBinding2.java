/*
 * Keeps a SliderEditor's slider, text field and value in step. Subclasses supply how numbers are
 * read from and written to the widgets and how they are formatted.
 */
package app.swing.table;

import graph.transform.Converter;

abstract class ValueBinding2 {


    private final SliderEditor editor;


    private ValueBinding2(SliderEditor editor) {
        this.editor = editor;
    }


// Syncs the text field, slider and editor value for the given event kind:
// 0 = drag, 1 = commit, anything else = value set.
    void updateFromEvent(Number value, byte eventType) {
        switch (eventType) {
            case 0:
                refreshText(value);
                // During a drag only the text follows. The value is committed and editing ended
                // once the slider reports that it is no longer adjusting.
                if (!SliderEditor.getSlider(editor).getValueIsAdjusting()) {
                    editor.setValue(value);
                    editor.setEditing(false);
                }
                break;
            case 1:
                setTextValue(value);
                editor.setValue(value);
                editor.setEditing(false);
                break;
            default:
                setTextValue(value);
                refreshText(value);
                break;
        }
    }


    void refreshText(Number value) {
        // The focus handler stops listening while the text is replaced, and a null formatted
        // result shows as empty text.
        SliderEditor.getFocusHandler(editor).setListening(false);
        // The Number class object is loaded on first use and cached in SliderEditor.numberType.
        String text = formatter().format(value,
            (SliderEditor.numberType == null) ?
                SliderEditor.numberType = SliderEditor.loadClass("java.lang.Number") :
                SliderEditor.numberType);
        SliderEditor.getTextField(editor).setText((text != null) ? text : "");
        SliderEditor.getFocusHandler(editor).setListening(true);
    }


    abstract void setSliderValue(Number value);
    abstract void setTextValue(Number value);
    abstract Number readSliderValue();
    abstract Number readTextValue();

    abstract Converter formatter();

}
