/*
 * Shows a thread status in a styled label by running it through a ThreadRenderer and copying the
 * renderer's icon, text, style ranges and icon gap. setFilters changes renderer settings, which
 * take effect on the next setNode.
 */
package com.zendeno.frontend.nodeinfo;

import com.welneria.framework.gui.StyledLabelPanel;
import com.jidesoft.swing.StyledLabel;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.recording.ThresholdSettings;
import com.zendeno.frontend.display.base.threads.ThreadRenderer;

public class NodeLabel extends StyledLabelPanel
{
	private ThreadRenderer renderer = new ThreadRenderer();

	public void setNode(ThreadStatus2 node)
	{
		// A null status leaves the previous content in place. The renderer call uses no list and
		// index 0 only to make the renderer compute its display state; old style ranges are
		// cleared before the new text is set.
		if (node != null)
		{
			renderer.getListCellRendererComponent(null, node, 0, false, false);
			StyledLabel styledLabel = getStyledLabel();
			styledLabel.setIcon(renderer.getIcon());
			styledLabel.clearStyleRanges();
			styledLabel.setText(renderer.getText());
			styledLabel.setStyleRanges(renderer.getStyleRanges());
			styledLabel.setIconTextGap(renderer.getIconTextGap());
		}
	}
	
	public void setFilters(ThresholdSettings nodeConverter, boolean mixedLambda)
	{
		renderer.setChunkReader(nodeConverter);
		renderer.setMixedLambda(mixedLambda);
	}
}
