/*
 * Column giving the throughput figure from the structure statistics at index i, drawn as custom
 * content with a ThroughputRenderer. getValue casts each row to MethodInfo2 and boxes the long
 * that getThroughput reads through getLongValue. The header is the probe name followed by the
 * localized throughput label.
 */
package com.zendeno.frontend.events.columns;

import com.welneria.framework.gui.components.ButtonPanelBase;
import com.zendeno.core.events.MethodInfo2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.table.ContentElement;
import com.zendeno.frontend.views.probes.common.ThroughputRenderer;

public class ThroughputColumn extends IndexedColumn {
    public ThroughputColumn(int i, String probeName) {
        super(i, probeName, FrontendMessages.getMessage("throughput.column"));
    }

    public Long getThroughput(MethodInfo2 info) {
        return getLongValue(info);
    }

    @Override
    protected long getLongValue(MethodInfo2 info) {
        return getStructure(info).getThroughput();
    }

    @Override
    protected ButtonPanelBase createRenderer() {
        return new ThroughputRenderer();
    }

    @Override
    public ContentElement getColumnType() {
        return ContentElement.CUSTOM;
    }

    @Override
    public Object getValue(Object obj) {
        return getThroughput((MethodInfo2) obj);
    }
}
