package com.welneria.framework.gui.flamegraph;

import com.welneria.framework.listener.FilterOptions;
import com.welneria.framework.listener.FilterPatterns;

import java.awt.Color;
import java.util.regex.Matcher;

import org.jdom2.Element;

/**
 * A flame graph colorization: nodes whose name matches the rule's text under its filter options
 * are drawn in the rule's color. The rules are kept in the general settings.
 */
public class ColorizationRule {

    private static final String ATTRIBUTE_TEXT = "text";
    private static final String ATTRIBUTE_COLOR = "color";

    private String text = "";
    private FilterOptions options = new FilterOptions();
    private Color color = Color.GRAY;
    private Matcher[] matchers;

    public ColorizationRule() {
    }

    public ColorizationRule(String text, FilterOptions options, Color color) {
        this.text = text;
        this.options = options;
        this.color = color;
    }

    /**
     * The text that node names are matched against; the legend shows it.
     */
    public String getDescription() {
        return text;
    }

    public Color getColor() {
        return color;
    }

    /**
     * Whether the node name matches the rule. A rule without text matches nothing.
     */
    public boolean normalizePath(String name) {
        if (name == null || text == null || text.isEmpty()) {
            return false;
        }
        if (matchers == null) {
            matchers = FilterPatterns.compileMatchers(text, options);
        }
        return FilterPatterns.matchesAny(name, matchers);
    }

    public void writeSettings(Element element) {
        element.setAttribute(ATTRIBUTE_TEXT, text);
        element.setAttribute(ATTRIBUTE_COLOR, String.format("%06x", color.getRGB() & 0xffffff));
        options.writeTo(element);
    }

    public void readSettings(Element element) {
        text = element.getAttributeValue(ATTRIBUTE_TEXT, "");
        String colorValue = element.getAttributeValue(ATTRIBUTE_COLOR);
        if (colorValue != null) {
            try {
                color = new Color(Integer.parseInt(colorValue, 16));
            } catch (NumberFormatException ignored) {
                // an unreadable color keeps the default
            }
        }
        options = new FilterOptions();
        options.readFrom(element);
        matchers = null;
    }

    @Override
    public String toString() {
        return text;
    }
}
