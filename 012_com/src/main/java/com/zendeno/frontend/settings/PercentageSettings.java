package com.zendeno.frontend.settings;

import com.zendeno.frontend.chart.options.PathMode;
import com.zendeno.model.ConfigNode;

import org.jdom.Element;

/**
 * Display settings of a tree view whose values are shown in a scale (a time or size unit) and,
 * optionally, with a percentage bar. Subclasses name the default scale and store their own values
 * in the same element as these.
 */
public abstract class PercentageSettings<S> extends ConfigNode {
    private static final String KEY = "percentageSettings";
    private static final String SCALE_KEY = "scale";
    private static final String SHOW_PERCENTAGE_BAR_KEY = "showPercentageBar";
    private static final String PERCENTAGE_BASE_KEY = "percentageBase";
    private static final String ALWAYS_SHOW_FQN_KEY = "alwaysShowFQN";
    private static final String ALWAYS_SHOW_SIGNATURE_KEY = "alwaysShowSignature";

    /**
     * Null until first asked for, then the subclass's default scale.
     */
    private S scale;
    private boolean showPercentageBar = true;
    /**
     * Whether percentages refer to the root (absolute) or to the parent node (relative).
     */
    private PathMode percentageBase = PathMode.ROOT;
    private boolean alwaysShowFQN = false;
    private boolean alwaysShowSignature = false;

    /**
     * The scale used until another one is set or read.
     */
    protected abstract S createDefaultScale();

    /**
     * The name of the settings; subclasses append their view's name to it.
     */
    public String getKey() {
        return KEY;
    }

    public S getScale() {
        if (scale == null) {
            scale = createDefaultScale();
        }
        return scale;
    }

    public void setScale(S scale) {
        this.scale = scale;
    }

    public boolean isShowPercentageBar() {
        return showPercentageBar;
    }

    public void setShowPercentageBar(boolean showPercentageBar) {
        this.showPercentageBar = showPercentageBar;
    }

    public PathMode getPercentageBase() {
        return percentageBase;
    }

    public void setPercentageBase(PathMode percentageBase) {
        this.percentageBase = percentageBase;
    }

    public boolean isAlwaysShowFQN() {
        return alwaysShowFQN;
    }

    public void setAlwaysShowFQN(boolean alwaysShowFQN) {
        this.alwaysShowFQN = alwaysShowFQN;
    }

    public boolean isAlwaysShowSignature() {
        return alwaysShowSignature;
    }

    public void setAlwaysShowSignature(boolean alwaysShowSignature) {
        this.alwaysShowSignature = alwaysShowSignature;
    }

    public void writeXml(Element element) {
        writeEnum(element, SCALE_KEY, (Enum<?>)getScale());
        writeBoolean(element, SHOW_PERCENTAGE_BAR_KEY, showPercentageBar);
        writeEnum(element, PERCENTAGE_BASE_KEY, percentageBase);
        writeBoolean(element, ALWAYS_SHOW_FQN_KEY, alwaysShowFQN);
        writeBoolean(element, ALWAYS_SHOW_SIGNATURE_KEY, alwaysShowSignature);
    }

    /**
     * Values missing from the element keep their current value.
     */
    @SuppressWarnings("unchecked")
    public void readXml(Element element) {
        scale = (S)readEnum(element, SCALE_KEY, (Enum)getScale());
        showPercentageBar = readBoolean(element, SHOW_PERCENTAGE_BAR_KEY, showPercentageBar);
        percentageBase = readEnum(element, PERCENTAGE_BASE_KEY, percentageBase);
        alwaysShowFQN = readBoolean(element, ALWAYS_SHOW_FQN_KEY, alwaysShowFQN);
        alwaysShowSignature = readBoolean(element, ALWAYS_SHOW_SIGNATURE_KEY, alwaysShowSignature);
    }
}
