/*
 * A ThresholdPage whose only specific part is the label naming the measured quantity, which
 * ThresholdPage puts into its threshold and deactivation texts; the class name serves as the page
 * key.
 */
package com.zendeno.frontend.trigger.editor;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.triggers.TriggerEditor;

public class HeapSizeThresholdPage
    extends ThresholdPage
{
    private static final String pageName = HeapSizeThresholdPage.class.getName();

    public HeapSizeThresholdPage(TriggerEditor editor)
    {
        super(editor, pageName);
    }

    @Override
    protected String getThresholdLabel()
    {
        return FrontendMessages.getMessage("threshold.maximum.heap.size");
    }
}
