/*
 * Table column that shows each MBean operation's signature as styled text. OperationInfoUtil
 * formats the signature, and the owning OperationsView supplies the markup pieces.
 */
package com.zendeno.frontend.operations;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.jmx.OperationInfoUtil;

import javax.management.MBeanOperationInfo;

public class OperationColumn extends ColumnBase<MBeanOperationInfo> {
    /**
     * Passed to formatSignature as the styler, which OperationsView can act as because it
     * implements SignatureStyler.
     */
    private OperationsView view;

    public OperationColumn(OperationsView view) {
        super(FrontendMessages.getMessage("operation.column"));

        this.view = view;

        // initialize() is called after view is set, in case it reads state that getValue needs.
        initialize();
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public Object getValue(MBeanOperationInfo mOper) {
        // The result contains markup produced by the view's styler methods, which is why getType
        // reports STYLED_STRING rather than a plain string.
        return OperationInfoUtil.formatSignature(mOper, view);
    }

    @Override
    public ColumnType getType() {
        return ColumnType.STYLED_STRING;
    }

    @Override
    public int getMaxWidth() {
        return -1;
    }
}
