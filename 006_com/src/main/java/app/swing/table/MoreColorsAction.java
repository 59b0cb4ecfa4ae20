/*
 * Menu action that opens a color chooser dialog seeded with the option's current value, after
 * loading the chooser's UIManager labels from the editor resources. A picked color goes to the
 * owner's selectColor, and a cancel reports a close with no choice.
 */
package app.swing.table;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.UIManager;

class MoreColorsAction extends AbstractAction {
    private final EditorEnvironment resources;
    private final JComponent parent;
    private final ColorOptionMenu owner;

    MoreColorsAction(ColorOptionMenu owner, String label, EditorEnvironment resources, JComponent parent) {
        super(label);
        this.owner = owner;
        this.resources = resources;
        this.parent = parent;
    }

    public void actionPerformed(ActionEvent ev) {
        Object colors = null;
        Object showAlpha = ColorOptionMenu.getOptions(owner).getAttribute("ColorOptionItem.showAlpha");
        String[] labels = {
            "ColorChooser.okText",
            "ColorChooser.cancelText",
            "ColorChooser.previewText",
            "ColorChooser.resetText",
            "ColorChooser.rgbBlueMnemonic",
            "ColorChooser.rgbBlueText",
            "ColorChooser.rgbGreenMnemonic",
            "ColorChooser.rgbGreenText",
            "ColorChooser.rgbNameText",
            "ColorChooser.rgbRedMnemonic",
            "ColorChooser.rgbRedText",
            "ColorChooser.sampleText",
            "ColorChooser.swatchesNameText",
            "ColorChooser.swatchesRecentText"};
        // Holds the resource's fallback setting so it can be restored after the label lookups.
        boolean fallback = false;

        // ..Set the UIManager color chooser labels from the
        // locale-specific text resources.

        if ((resources != null) && (resources instanceof BundleResources)) {
            fallback = ((BundleResources) resources).isFallbackEnabled();
            ((BundleResources) resources).setFallbackEnabled(true);
        }
        for (int i = 0; (i < labels.length) && (resources != null); i++) {
            String name = labels[i];

            if (resources != null) {
                // UIManager defaults are global, so these labels apply to every color chooser
                // created afterwards, not just this one.
                UIManager.put(name, resources.getString(name));
            }
        }
        if ((resources != null) && (resources instanceof BundleResources)) {
            ((BundleResources) resources).setFallbackEnabled(fallback);
        }

        // Only a Boolean true attribute selects the RGBA chooser; a missing value or a string
        // leads to JColorChooser.
        if ((showAlpha instanceof Boolean) && ((Boolean) showAlpha).booleanValue()) {
            colors = RgbaColorChooser.pickColor(parent, "", (Color) ColorOptionMenu.getOptions(owner).getCurrentValue());
        } else {
            colors = JColorChooser.showDialog(parent, "", (Color) ColorOptionMenu.getOptions(owner).getCurrentValue());
        }
        // A chosen color first clears the visible flag so the popup listener does not also report
        // a close, and then goes to the listeners.
        if (colors != null) {
            // an item was chosen
            ColorOptionMenu.setPopupVisible(owner, false);
            owner.selectColor(colors);

            return;
        }

        // ..color chooser was cancelled

        ColorOptionMenu.setPopupVisible(owner, true);
        // A cancel, with the flag set true just above, tells listeners that the menu closed
        // without a choice.
        owner.notifyClosed();
    }
}
