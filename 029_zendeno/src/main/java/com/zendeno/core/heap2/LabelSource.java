package com.zendeno.core.heap2;

import java.awt.BasicStroke;
import java.awt.Color;

/**
 * Where a TreeLabel comes from, with the text, color and stroke a label shows when it has none of
 * its own. The code is what TreeLabel stores.
 */
public enum LabelSource {
    API(0, "API", TreeLabel.colorBlue, TreeLabel.SOLID_STROKE);

    private final int code;
    private final String defaultText;
    private final Color defaultColor;
    private final BasicStroke defaultStroke;

    LabelSource(int code, String defaultText, Color defaultColor, BasicStroke defaultStroke) {
        this.code = code;
        this.defaultText = defaultText;
        this.defaultColor = defaultColor;
        this.defaultStroke = defaultStroke;
    }

    public static LabelSource fromCode(int code) {
        for (LabelSource source : values()) {
            if (source.code == code) {
                return source;
            }
        }
        throw new IllegalArgumentException("no label source with code " + code);
    }

    public int getCode() {
        return code;
    }

    public String getDefaultText() {
        return defaultText;
    }

    public Color getDefaultColor() {
        return defaultColor;
    }

    public BasicStroke getDefaultStroke() {
        return defaultStroke;
    }
}
