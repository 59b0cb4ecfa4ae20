/*
 * A button drawn as a command link: an icon and a title, with either a description below or a
 * hover help label beside the title. The content is built in an inner panel that also serves as
 * the button's icon, so painting the icon paints the panel at the button's full size. The panel is
 * created lazily on the first reshape, minimum-size query or icon lookup. It reads the
 * description, split flag and container only then, so those setters must be called before the link
 * is first laid out. Painting comes from CommandLinkButtonUI.
 */
package com.welneria.framework.gui.commandlink;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.PanelHost;
import com.welneria.framework.gui.SwingUtils;
import com.install4j.runtime.util.AlertLafHelper;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.plaf.ButtonUI;

import net.miginfocom.swing.MigLayout;

public class CommandLink extends JButton {
	private static final Icon defaultIcon = CommonIcons.loadCommonIcon("command_link_12.png");

	private static BufferedImage toBufferedImage(Icon icon) {
		BufferedImage buffered = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = buffered.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return buffered;
	}

	private Icon icon;
	private String text;
	private String description;
	private boolean split;
	private boolean highlighted;
	private Object value;
	private PanelHost container;
	private IconPanel iconPanel;

	public CommandLink(String text) {
		this(text, null);
	}

	/**
	 * The constant's toString becomes the title and the constant itself the value; name() then
	 * replaces the name the main constructor set.
	 */
	public CommandLink(Enum e) {
		this(e.toString(), e);
		setName(e.name());
	}

	public CommandLink(String text, Object value) {
		super();
		setLayout(new MigLayout("insets 0", "[grow]"));
		this.text = text;
		this.value = value;
		setName(text);
		// Null selects the default icon, so the icon field is never null when the panel reads it.
		setCommandIcon((Icon) (null));
		// super.setUI is needed because this class's setUI ignores every call, which also stops
		// look-and-feel updates from replacing this UI.
		super.setUI(new CommandLinkButtonUI());
		putClientProperty("migLayout.dynamicAspectRatio", Boolean.TRUE);
		addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorRemoved(AncestorEvent event) {
				HelpLabel.hideAll();
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
			}

			@Override
			public void ancestorAdded(AncestorEvent event) {
			}
		});
		// Until this flag is set, getIcon returns a blank icon instead of creating the icon panel
		// on a half-built object.
		initialized = true;
	}

	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		// Every child is added with growx, whatever constraints the caller passes, so it fills the
		// single growing column.
		super.addImpl(comp, "growx", index);
	}

	public String getTitle() {
		return text;
	}

	public String getDescription() {
		return description;
	}

	public CommandLink setCommandIcon(Icon icon) {
		this.icon = icon == null ? defaultIcon : icon;
		return this;
	}

	public CommandLink setDescription(String description) {
		this.description = description;
		return this;
	}

	public CommandLink setSplit(boolean split) {
		this.split = split;
		return this;
	}

	public boolean isSplit() {
		return split;
	}

	public CommandLink setHighlighted(boolean highlight) {
		highlighted = highlight;
		return this;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public CommandLink setComponentName(String name) {
		setName(name);
		return this;
	}

	public CommandLink setValue(Object value) {
		this.value = value;
		return this;
	}

	public Object getValue() {
		return value;
	}

	public CommandLink setContainer(PanelHost container) {
		this.container = container;
		return this;
	}

	@Override
	public void setUI(ButtonUI ui) {
	}

	@Override
	public void reshape(int x, int y, int w, int h) {
		// The panel is sized to the whole button before the superclass applies the bounds, since
		// the panel's size is also the icon size the button paints.
		ensureIconPanel();

		iconPanel.setSize(w, h);
		super.reshape(x, y, w, h);
	}

	private void ensureIconPanel() {
		if (iconPanel == null) {
			iconPanel = new IconPanel();
			// The panel is a hidden child of the button and also its icon, so it is drawn only
			// when the button paints its icon.
			add(iconPanel);
			setIcon(iconPanel);
		}
	}

	@Override
	public Dimension getMinimumSize() {
		ensureIconPanel();
		Dimension minSize = super.getMinimumSize();
		// The minimum width becomes the title label's minimum width, so the link can shrink to its
		// title while keeping the superclass's minimum height.
		minSize.width = iconPanel.titleLabel.getMinimumSize().width;
		return minSize;
	}

	@Override
	public Icon getIcon() {
		if (!initialized)
			return SwingUtils.BLANK_ICON;
		ensureIconPanel();
		return super.getIcon();
	}

	private boolean initialized;

	@Override
	public String toString() {
		return "CommandLinkButton{text='" + text + '\'' + '}';
	}

	private class IconPanel extends JPanel implements Icon {
		private JLabel titleLabel;
		private JLabel iconLabel;
		private HtmlLabel descriptionLabel;

		private IconPanel() {
			super(false);
			setOpaque(false);
			setVisible(false);
			setLayout(new MigLayout("insets 12 7 7 7", "[]7[grow]"));
			titleLabel = (JLabel) AlertLafHelper.makeAlertTitleLabel(new JLabel(CommandLink.this.text));
			String iconConstraint;
			// An icon shorter than the title font size is centred with a 3-pixel top gap;
			// otherwise it is top-aligned and spans all rows. For example, a 10-pixel icon beside
			// a 12-point title is centred.
			if (icon.getIconHeight() < titleLabel.getFont().getSize())
				iconConstraint = "aligny center, gaptop 3";
			else
				iconConstraint = "aligny top, spany";
			iconLabel = new JLabel(icon);
			add(iconLabel, iconConstraint);

			boolean split = isSplit();
			// In split mode the title shares its cell with a help label showing the description;
			// otherwise a non-null description goes on a new row, skipping the icon column.
			add(titleLabel, split ? "split" : "");
			if (split) {
				HelpLabel helpLabel = new HelpLabel(description);
				add(helpLabel);
				bindHoverArea(helpLabel, helpLabel);
			}
			if (description != null && !split) {
				descriptionLabel = AlertLafHelper.alertFont(new HtmlLabel(description));
				add(descriptionLabel, "newline, skip");
			}
			// With a container set, the panel is passed to it and every descendant that has a tool
			// tip gets hover help.
			if (container != null) {
				container.add(this);
				bindHoverTargets(this);
			}
		}

		/**
		 * Scans components recursively for tool tips and shows them while
		 * hovering over the button.
		 */
		private void bindHoverTargets(JComponent component) {
			String toolTip = component.getToolTipText();
			// A component with its own tool tip is bound as one area, and its children are not
			// searched.
			if (toolTip != null) {
				bindHoverArea(component, new HelpLabel(toolTip));
			} else {
				int count = component.getComponentCount();
				for (int i = 0; i < count; i++) {
					Component c = component.getComponent(i);
					if (c instanceof JComponent)
						bindHoverTargets((JComponent) c);
				}
			}
		}

		/**
		 * @param component    component whose bounds are checked against the
		 *                     current mouse position
		 * @param helpLabel    help label
		 */
		private void bindHoverArea(JComponent component, HelpLabel helpLabel) {
			helpLabel.addHoverArea(CommandLink.this, location -> {
				// Find the mouse position relative to the component's parent
				Point hoverPoint = SwingUtilities.convertPoint(CommandLink.this, location, component.getParent());
				// getBounds is in the parent's coordinates, which is why the point is converted
				// from the link's coordinates first.
				return component.getBounds().contains(hoverPoint);
			});
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// The icon is applied again on every paint, so a later setCommandIcon takes effect
			// after the panel exists.
			iconLabel.setIcon(icon);

			paint(g);
		}

		@Override
		public int getIconWidth() {
			return getWidth();
		}

		@Override
		public int getIconHeight() {
			return getHeight();
		}
	}
}
