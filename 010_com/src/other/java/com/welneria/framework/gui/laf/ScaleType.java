/*
 * Enumerates the two ways the UI can be sized: scaling by a percentage, or deriving the scale from
 * a chosen base font. Each constant carries a display label, a stable key and a help text. The
 * label is what `toString` returns. The help text is looked up with an English fallback. All three
 * are resolved once, when the enum class initializes, so later message lookups do not change them.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.SwingMessages;
import com.welneria.framework.j.DescribedOption;
import com.welneria.framework.j.KeyedOption;

public enum ScaleType implements DescribedOption, KeyedOption {
    DEFAULT_FONT(
        SwingMessages.get("scale.type.default.font.radio"),
        "defaultFont",
        SwingMessages.getOrDefault("scale.type.default.font",
            """
            With this option you can scale the entire UI, including all fonts and widgets, by the selected percentage.
            """)),

    CUSTOM_FONT(
        SwingMessages.get("scale.type.custom.font.radio"),
        "customFont",
        SwingMessages.getOrDefault("scale.type.custom.font",
            """
            With this option you can select a custom font with an arbitrary size as a base font for the Look and Feel.
            Widgets will be scaled according to the font size and the metrics of the selected font.
            """))
    ;

    private final String label;
    /**
     * The identifier returned through KeyedOption, "defaultFont" or "customFont". Unlike the
     * label, it does not depend on message lookups.
     */
    private final String key;
    private final String helpText;

    private ScaleType(String label, String key, String helpText) {
        this.label = label;
        this.key = key;
        this.helpText = helpText;
    }

    @Override
    public String getHelpText() {
        return helpText;
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * Calls `values()`, which builds a new array holding both constants in declaration order on
     * every call.
     */
    public ScaleType[] getValues() {
        return values();
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public Enum[] getOptions() {
        // Exposes the same array as `getValues`, so option lists show both constants in
        // declaration order.
        return getValues();
    }
}
