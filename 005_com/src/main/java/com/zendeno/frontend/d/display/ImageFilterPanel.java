/*
 * Base for panels whose content is a zoomable graphic that subclasses create during component
 * setup. View lifecycle callbacks are forwarded to the content, and its zoom view is both the
 * displayed and the exported component. A 'min' flag is added to the CLI options and read back
 * from export properties. HTML export either writes a raster snapshot to a separate image file and
 * references it, or writes the graphic inline as SVG, depending on the export settings.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.scroll.ZoomablePanel;
import com.welneria.framework.image.ExportUtils;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings3.ExportFormat;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public abstract class ImageFilterPanel<F extends ActiveViewHolder, T extends ZoomablePanel>
		extends BasePanel<F> {

	private static final String MIN_FLAG = "min";

	/**
	 * Null until setupComponents runs initContent; the lifecycle, menu and export methods all
	 * dereference it, so they rely on setup having run first.
	 */
	private T content;

	public ImageFilterPanel(FilterSectionPanel<F> panel) {
		super(panel);
	}

	public ImageFilterPanel(FilterSectionPanel<F> panel, DetailColumn<F> detailColumn) {
		super(panel, detailColumn);
	}

	@Override
	public void onViewActivated() {
		super.onViewActivated();
		content.applyFitMode();
	}

	@Override
	public void onViewDisplayed() {
		super.onViewDisplayed();
		content.onDisplayed();
	}

	public T getContent() {
		return content;
	}

	@Override
	public void refresh() {
		super.refresh();
		registerAction(getViewAction());
	}

	@Override
	public JComponent getComponent() {
		return getContent().getZoomView();
	}

	@Override
	protected void addCliOptions(List<CliOption> options) {
		super.addCliOptions(options);
		// Registers the flag under the 'graph' group; applyExportProperties reads the same
		// MIN_FLAG key back.
		addFlagOption(options, "graph", MIN_FLAG, "");
	}

	@Override
	public boolean applyExportProperties(Properties properties, ExportFormat format) {
		// Short-circuits: the flag is only applied when the base class accepted the properties.
		return super.applyExportProperties(properties, format) && applyFlagOption(properties, format, MIN_FLAG);
	}

	@Override
	protected JComponent getExportComponent() {
		return content.getZoomView();
	}

	@Override
	protected boolean exportHtml(PrintWriter writer, File file) {
		// The raster path needs both subclass support and the global export-images setting;
		// otherwise the graphic is written inline as SVG between the header and footer hooks.
		if (isImageExportSupported() && ConfigManager.getInstance().getGlobalSettings().getExportSettings().isExportImages()) {
			BufferedImage image = content.getSnapshot();
			// A null snapshot is handled as an image exceeding the maximum size. Interactively the
			// user is warned and export reports failure; in silent mode the zoom level is raised
			// one step at a time until a snapshot is produced, then zoom is set back to level 0.
			if (image == null) {
				if (!FrontendApplication.getInstance().isSilent()) {
					DialogUtil.showMessage(getDialogParent(), FrontendMessages.getMessage("image.exceeds.maximum.size.alert"), null, JOptionPane.WARNING_MESSAGE);
					return false;
				} else {
					while (image == null) {
						int level = content.getZoomLevel();
						++level;
						content.zoomTo(level);
						image = content.getSnapshot();
					}
					content.zoomTo(0);
				}
			}
			// The image file name is derived from the HTML target file, and the tag uses the
			// snapshot's actual pixel width and height.
			String imageName = ExportUtils.createImageFileName("graph", file);
			ExportUtils.writeImage(image, imageName, file);
			writeHeader(writer, file);
			ExportUtils.writeImageTag(writer, imageName, image.getWidth(), image.getHeight(), false);
			writeFooter(writer, file);
			writer.print("<p>");
		} else {
			writeHeader(writer, file);
			content.runGuarded(() -> SvgExporter.exportSvg(content, writer));
			writeFooter(writer, file);
		}
		return true;
	}

	/**
	 * Hooks for subclasses to emit HTML around the exported graphic; both are empty by default.
	 */
	protected void writeHeader(PrintWriter writer, File file) {
	}

	protected void writeFooter(PrintWriter writer, File file) {
	}

	protected abstract T createContent();

	@Override
	protected void buildMenu(MenuBuilder builder) {
		super.buildMenu(builder);
		content.addZoomMenu(builder);
		builder.addAction(getViewAction(), MenuBuilder.PRIORITY_HIGH);
	}

	@Override
	protected void setupComponents() {
		// Order matters: content is created before the base setup so that anything reached
		// afterwards through getComponent or buildMenu finds it set.
		initContent();
		super.setupComponents();
	}

	/**
	 * Overridable so subclasses can change when or how content is created; the default stores the
	 * result of createContent.
	 */
	protected void initContent() {
		content = createContent();
	}
}
