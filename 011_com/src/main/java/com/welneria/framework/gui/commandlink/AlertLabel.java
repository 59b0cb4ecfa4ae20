/*
 * A label that renders its text in the alert font from AlertLafHelper instead of the font
 * AbstractTextLabel would otherwise use.
 */
package com.welneria.framework.gui.commandlink;

import com.welneria.framework.gui.AbstractTextLabel;
import com.install4j.runtime.util.AlertLafHelper;

import java.awt.Font;

/**
 * {@link AbstractTextLabel} using the alert font.
 */
public class AlertLabel extends AbstractTextLabel {

    public AlertLabel(String text) {
        super(text);
    }

    @Override
    protected Font labelFont() {
        return AlertLafHelper.getAlertFont();
    }
}
