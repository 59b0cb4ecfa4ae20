/*
 * Renders the ReferenceStats entries of a ReferenceReport as styled labels, both for lists and for
 * HTML export. Each call clears earlier style ranges and sets the text from describe, using the
 * index, primary map and property map of the session's snapshot view.
 */
package com.zendeno.frontend.i.c.details;

import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.model.ReferenceStats;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SnapshotView;
import com.welneria.framework.gui.quicksearch.SearchListCellRenderer;

import javax.swing.JList;

class ReferenceChainRenderer extends SearchListCellRenderer {

    final ReferenceReport owner;

    ReferenceChainRenderer(ReferenceReport referenceReport) {
        owner = referenceReport;
    }

    @Override
    public void customizeStyledLabel(JList list, Object value, int index, boolean selected,
                                     boolean cellHasFocus) {
        // Clearing first drops styles left over from the cell rendered before.
        clearStyleRanges();
        // The session is cast to FrontendFrame; the list argument is never touched, so HTML export
        // can pass null.
        SnapshotView session = ((FrontendFrame) owner.getWalker().getSession()).getSessionView();
        ReferenceStats stats = (ReferenceStats) value;
        StyledLabelBuilder.setStyledText(this,
                stats.describe(session.getIndex(),
                        session.getPrimaryMap(), session.getPropertyMap()).getText()
        );
    }
}
