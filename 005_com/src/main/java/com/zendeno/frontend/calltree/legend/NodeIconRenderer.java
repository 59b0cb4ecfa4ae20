/*
 * Paints a tree node's icon row from left to right: the main icon with its filter underlay and
 * status overlay, an optional marker icon for special nodes, an optional secondary icon, and then
 * the size bars inherited from SizeBarIcon. paintIcon also works as a dry run: with null Graphics
 * and component it draws nothing but records the applied overlays and tags in overlays and sets
 * width. writeHtml reads that record to name, reuse or render a composite image. setNode must be
 * called first, because most methods dereference the node. Subclasses supply the render settings,
 * the grouping level, the descriptor and whether a class may get the filter underlay.
 */
package com.zendeno.frontend.calltree.legend;

import com.welneria.framework.export.ExportUtils;
import com.welneria.framework.gui.ImageIconSource;
import com.welneria.framework.gui.IconUtils;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.NodeKind;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.tree.legend.SelectableIcon;
import com.zendeno.frontend.calltree.display.node.CallTreeNode;
import com.zendeno.view.settings.ScaledViewSettings;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Renderer for simple Icons that support Tree Nodes.
 */
public abstract class NodeIconRenderer
	extends SizeBarIcon
	implements SelectableIcon
{
	
	/** graphics for selected nodes */
	public static final Icon SELECTED_ICON = DialogUtil.loadIcon("selected_16.png");
	
	/**
	 * Status overlays are drawn at the main icon's position after it, while the filter underlay is
	 * drawn before it so that it sits underneath.
	 */
	private static final Icon DIRECT_CALLS_OVERLAY = DialogUtil.loadIcon("direct_calls_overlay_16.png");
	
	private static final Icon ERROR_OVERLAY = DialogUtil.loadIcon("error_overlay_16.png");
	
	private static final Icon FILTER_UNDERLAY = DialogUtil.loadIcon("filter_underlay_16.png");
	
	/**
	 * Recorded when the main icon is greyed out, and appended as a suffix to the exported image
	 * name.
	 */
	private static final String CALLS_TAG = "g";
	
	/**
	 * Recorded when the special-node marker is drawn.
	 */
	private static final String SPLIT_TAG = "s";
	
	/** used icon size in pixels */
	public static final int ICON_SIZE = 16;
	
	/** size of the overlay padding in pixels */
	public static final int OVERLAY_PADDING = 2;
	
	private static final int BORDER = 2;
	
	/**
	 * Must be set before painting or exporting, since needsSelectionIcon, getMainIcon and
	 * needsFilterUnderlay dereference it.
	 */
	private BaseTreeNode node;
	
	/**
	 * Cleared on each paintIcon call and refilled in paint order with tags and, only in the
	 * null-component, null-graphics mode, overlay icons; buildImageName turns it into a file name.
	 */
	private List<Object> overlays = new ArrayList<Object>();
	
	/**
	 * Set by paintIcon to the main icon plus the special marker, and used as the exported image
	 * width; the secondary icon and the bars are not included.
	 */
	private int width;
	
	public void setNode(BaseTreeNode node) {
		this.node = node;
	}
	
	protected BaseTreeNode getNode() {
		return this.node;
	}
	
	@Override
	public int getIconWidth() {
		// Example: a special node with a secondary icon has a base of 16+16+18=50; with bars shown
		// and a value of -30 it is 50+2+30=82, because only the value's magnitude counts.
		int size = this.getBaseWidth();
		if (this.hasOverlayIcons()) {
			size += OVERLAY_PADDING;
			size += java.lang.Math.abs(this.getValue());
		}
		return size;
	}
	
	public int getBaseWidth() {
		int size = ICON_SIZE;
		// Without a node only the main icon's 16 pixels are counted.
		if (this.node != null) {
			size += (this.node.getSecondaryIcon() != null) ? ICON_SIZE : 0;
			size += this.node.isSpecial() ? 18 : 0;
		}
		return size;
	}
	
	protected abstract ScaledViewSettings getRenderInfo();
	
	protected abstract boolean isRenderable();
	
	protected abstract AggregationLevel getGroupKind();
	
	protected abstract SnapshotView createDescriptor(BaseTreeNode node);
	
	protected abstract boolean isOverlayable(ClassInfo node);
	
	@Override
	public void paintIcon(Component component, Graphics g, int x, int y) {
		this.overlays.clear();
		this.width = ICON_SIZE;
		
		// Advances by 16 for the main icon, by 18 for the special marker and by 16 for the
		// secondary icon; with all three, the bars start at x+50+2.
		int offset = 0;
		
		Icon main = this.getMainIcon();
		
		this.paintSelectionOverlay(component, g, x + offset, y);
		
		// The greyed IconUtils.disabledIcon version is only built when actually drawing, but the
		// tag is recorded in both modes so the export name matches.
		if (this.needsSelectionIcon()) {
			if (g != null) {
				main = IconUtils.disabledIcon(main, component);
			}
			this.overlays.add(CALLS_TAG);
		}
		
		if (g != null) {
			main.paintIcon(component, g, x + offset, y);
		}
		
		this.paintStatusOverlays(component, g, x + offset, y);
		offset += ICON_SIZE;
		
		if (this.node != null && this.node.isSpecial()) {
			if (g != null) {
				SELECTED_ICON.paintIcon(component, g, x + offset, y);
			}
			// Uses the same 18 pixels as getBaseWidth, and also widens the exported width.
			int delta = 18;
			offset += delta;
			this.width += delta;
			
			this.overlays.add(SPLIT_TAG);
		}
		
		Icon secondary = this.getExtraIcon();
		if (secondary != null) {
			if (g != null) {
				secondary.paintIcon(component, g, x + offset, y);
			}
			
			// Moves the bars right but leaves width unchanged, because writeHtml exports the
			// secondary icon as a separate image.
			offset += ICON_SIZE;
		}
		
		if (this.hasOverlayIcons()) {
			this.paintBars(g, x + offset + OVERLAY_PADDING, y);
		}
	}
	
	protected boolean hasOverlayIcons() {
		ScaledViewSettings settings = this.getRenderInfo();
		return settings != null && settings.isShowPercentageBar();
	}
	
	protected Icon getExtraIcon() {
		return this.node.getSecondaryIcon();
	}
	
	protected boolean isSpecial(Icon icon) {
		return this.node.isSpecialIcon(icon);
	}
	
	protected Icon getMainIcon() {
		return this.node.getIcon();
	}
	
	/**
	 * True only for renderable nodes that are highlighted, whose main icon is one of the shared
	 * method, class or package icons, and that have at least one child that is not a CallTreeNode.
	 */
	protected boolean needsSelectionIcon() {
		return this.isRenderable() &&
			!this.hasOnlyMarkedChildren() &&
			this.node.isHighlighted() &&
			this.isSpecial(this.getMainIcon());
	}
	
	private void paintSelectionOverlay(Component component, Graphics g, int x, int y) {
		if (this.needsFilterUnderlay()) {
			this.paintOverlay(FILTER_UNDERLAY, component, g, x, y);
		}
	}
	
	private void paintStatusOverlays(Component component, Graphics g, int x, int y) {
		// At most one status overlay is drawn, and the direct-calls overlay takes precedence over
		// the error overlay.
		if (this.isCallsOverlay()) {
			this.paintOverlay(DIRECT_CALLS_OVERLAY, component, g, x, y);
		} else if (this.isErrorOverlay()) {
			this.paintOverlay(ERROR_OVERLAY, component, g, x, y);
		}
	}
	
	private void paintOverlay(Icon icon, Component component, Graphics g, int x, int y) {
		// Without a component it either draws the image directly into the graphics, as for export
		// images, or with no graphics only records the icon for the dry run.
		if (component == null) {
			if (g != null) {
				g.drawImage(IconUtils.toImage(icon), x, y, null);
			} else {
				this.overlays.add(icon);
			}
		} else {
			icon.paintIcon(component, g, x, y);
		}
		
	}
	
	private boolean hasOnlyMarkedChildren() {
		// Also returns true for a node without children, because the loop never runs.
		int size = this.node.getChildCount();
		for (int i = 0; i < size; i++) {
			if (!(this.node.getChildAt(i) instanceof CallTreeNode)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * whether the direct calls overlay is painted
	 */
	protected boolean isCallsOverlay() {
		return false;
	}
	
	protected boolean isErrorOverlay() {
		return false;
	}
	
	protected boolean needsFilterUnderlay() {
		ClassInfo node = this.node.getNodeData();
		
		// Nodes without a parent or without data, and native-library nodes, never get the
		// underlay.
		if (this.node.getParent() == null || node == null || node.isNativeLibrary()) {
			return false;
		}
		
		NodeKind kind = node.getTraceMode();
		if (kind == NodeKind.CUMULATION_CLASS) {
			AggregationLevel level = this.getGroupKind();
			
			// For class grouping, the class descriptor is looked up by method id, and only an
			// untraced, overlayable class qualifies; an unknown class gives false.
			if (level == AggregationLevel.CLASS) {
				SnapshotView descriptor = this.createDescriptor(this.node);
				node = descriptor.findClassDesc(this.node.getMethodInfo().getMethodId());
				if (node == null) {
					return false;
				}
				return node.getTraceMode() == NodeKind.NONE && this.isOverlayable(node);
			} else if (level == AggregationLevel.PACKAGE) {
				// For package grouping, the package settings decide by matching the method name
				// against the descriptor's probe set.
				return this.node.getTreeModel().getPackageSettings().matchesPackage(this.node.getMethodInfo().getMethodName(), this.createDescriptor(this.node).getProbeSet());
			} else {
				return false;
			}
		} else if (kind == NodeKind.NONE) {
			return this.isOverlayable(node);
		} else {
			return false;
		}
	}
	
	@Override
	public void writeHtml(PrintWriter out, File baseDir) {
		// The main icon must be an ImageIconSource, otherwise the cast throws; its name is read
		// before the dry run.
		String imageName = ((ImageIconSource) this.getMainIcon()).getName();
		
		// The dry run fills overlays and width without drawing anything.
		this.paintIcon(null, null, 0, 0);
		
		if (this.overlays.size() == 0) {
			ExportUtils.copyImage(imageName, baseDir);
		} else {
			imageName = this.buildImageName(imageName);
			// The composite is only rendered when no existing image of that name could be copied.
			if (!ExportUtils.copyExistingImage(imageName, baseDir)) {
				this.saveImage(baseDir, imageName, this, this.width);
			}
		}
		
		ExportUtils.writeImageTag(out, imageName, this.width, ICON_SIZE, true, "left");
		
		ImageIconSource extra = (ImageIconSource) this.getExtraIcon();
		// The secondary image is saved on every export, without checking whether it already
		// exists.
		if (extra != null) {
			String extraName = extra.getName();
			this.saveImage(baseDir, extraName, extra, extra.getIconWidth());
			ExportUtils.writeImageTag(out, extraName, ICON_SIZE, ICON_SIZE, true, "baseline");
		}
		
		if (this.hasOverlayIcons()) {
			super.writeHtml(out, baseDir);
		}
	}
	
	protected void saveImage(File baseDir, String imageName, Icon i, int width) {
		// ARGB keeps the transparent background of the icons.
		BufferedImage image = new BufferedImage(width, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
		i.paintIcon(null, image.getGraphics(), 0, 0);
		ExportUtils.writeImage(image, imageName, baseDir);
	}
	
	private String buildImageName(String mainImage) {
		StringBuilder b = new StringBuilder();
		// Both the main name and any recorded icon name must contain a dot, because lastIndexOf
		// returns -1 otherwise and append throws; for example, "m.png" with an icon named "o.png"
		// and the tag "g" becomes "m_o_g.png".
		b.append(mainImage, 0, mainImage.lastIndexOf('.'));
		
		for (Object o : this.overlays) {
			b.append('_');
			
			if (o instanceof ImageIconSource) {
				String name = ((ImageIconSource) o).getName();
				b.append(name, 0, name.lastIndexOf('.'));
			} else if (o instanceof String) {
				b.append((String) o);
			}
		}
		b.append(".png");
		return b.toString();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void collectIcons(DefaultMutableTreeNode treeNode, Set<Object> icons) {
		boolean callsOverlay = this.needsSelectionIcon();
		boolean filterUnderlay = this.needsFilterUnderlay();
		boolean error = this.isErrorOverlay();
		// When both greying and the underlay apply, two single-feature lists are added instead of
		// one combined list, and this branch passes false for the calls and error flags.
		if (callsOverlay && filterUnderlay) {
			icons.add(this.createIconList(true, false, false, false));
			icons.add(this.createIconList(false, true, false, false));
		} else {
			// ArrayList equality compares contents, so the same combination coming from many nodes
			// collapses to one set entry.
			icons.add(this.createIconList(callsOverlay, filterUnderlay, this.isCallsOverlay(), error));
		}
		
		Icon extra = this.getExtraIcon();
		if (extra != null) {
			icons.add(extra);
		}
		
		// The bar value is split into an allocated part and the remainder; for example, 20 with 12
		// allocated leaves 8, and both legend icons are added, but each only when its width is
		// positive.
		int greenWidth = this.getValue();
		int blueWidth = this.getAllocatedWidth(greenWidth);
		int redWidth = greenWidth - blueWidth;
		if (redWidth > 0) {
			icons.add(NEGATIVE_ICON);
		}
		if (blueWidth > 0) {
			icons.add(ALLOCATION_ICON);
		}
	}
	
	/**
	 * Builds the list in a fixed order (main icon, calls tag, underlay, direct-calls overlay,
	 * error overlay) so that equal combinations produce equal lists.
	 */
	protected List<Object> createIconList(boolean renderable, boolean filtered, boolean callsOverlay, boolean error) {
		List<Object> icons = new ArrayList<Object>();
		icons.add(this.getMainIcon());
		
		if (renderable) {
			icons.add(CALLS_TAG);
		}
		if (filtered) {
			icons.add(FILTER_UNDERLAY);
		}
		if (callsOverlay) {
			icons.add(DIRECT_CALLS_OVERLAY);
		}
		if (error) {
			icons.add(ERROR_OVERLAY);
		}
		
		return icons;
	}
}
