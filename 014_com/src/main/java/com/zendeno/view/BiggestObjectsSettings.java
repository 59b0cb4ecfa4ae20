/*
 * Adds a retained-size bar flag and a RetainedSizeMode percentage base to ObjectSettings. It
 * passes "heapWalkerBiggestObjectsView" to the ObjectSettings constructor and contributes its two
 * attributes through the writeExtra and readExtra overrides.
 */
package com.zendeno.view;

import com.welneria.framework.util.PersistentEnum;
import com.zendeno.view.config.option.RetainedSizeMode;

import org.jdom2.Element;

public class BiggestObjectsSettings extends ObjectSettings
{
    private static final String biggestObjectsTag = "heapWalkerBiggestObjectsView";
    private static final String showRetainedSizeBarTag = "showRetainedSizeBar";
    private static final String percentageBaseTag = "percentageBase";

    private boolean showRetainedSizeBar = true;
    /**
     * Defaults to TOP_LEVEL_OBJECT; this is a RetainedSizeMode, separate from the PercentageBase
     * type kept by PercentageBarSettings.
     */
    private RetainedSizeMode percentageBase = RetainedSizeMode.TOP_LEVEL_OBJECT;

    public BiggestObjectsSettings()
    {
        super(biggestObjectsTag);
    }

    public boolean isShowRetainedSizeBar()
    {
        return showRetainedSizeBar;
    }

    public void setShowRetainedSizeBar(boolean showRetainedSizeBar)
    {
        this.showRetainedSizeBar = showRetainedSizeBar;
    }

    public RetainedSizeMode getPercentageBase()
    {
        return percentageBase;
    }

    public void setPercentageBase(RetainedSizeMode percentageBase)
    {
        this.percentageBase = percentageBase;
    }

    @Override
    protected void writeExtra(Element element)
    {
        // The attribute names must stay the same as in readExtra, because both methods look them
        // up through the same tag constants.
        writeAttribute(element, showRetainedSizeBarTag, showRetainedSizeBar);
        writeAttribute(element, percentageBaseTag, (PersistentEnum) percentageBase);
    }

    @Override
    protected void readExtra(Element element)
    {
        showRetainedSizeBar = readAttribute(element, showRetainedSizeBarTag, showRetainedSizeBar);
        // The current value is passed as the fallback argument, as in the line above.
        percentageBase = (RetainedSizeMode) readEnum(element, percentageBaseTag, (Enum) percentageBase);
    }
}
