package app.export;

import app.layout3.Canvas;
import app.layout3.Graph;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;

/**
 * An exporter that wraps another GraphExporter instance to
 * export tiled images. The delegate may be <code>null</code>, in
 * which case no tile images are written.
 */
public class TiledImageExporter extends GraphExporter {
	private GraphExporter delegate;
	private int rows;
	private int columns;
	private int maxTileWidth,  maxTileHeight;
	private boolean useMaxTileSize;
	private boolean writeHtmlIndex;

	/**
	 * Creates a new tiled exporter that uses <code>delegate</code>
	 * to write the tiles.
	 */
	public TiledImageExporter(GraphExporter delegate) {
		rows = 1;
		columns = 1;
		// MAX_VALUE marks the tile size as unset until setMaxTileSize is called or exportTiles
		// derives it.
		maxTileHeight = Integer.MAX_VALUE;
		maxTileWidth = Integer.MAX_VALUE;
		useMaxTileSize = false;
		writeHtmlIndex = false;
		this.delegate = delegate;
	}

	public String getName() {
		return delegate.getName();
	}

	/**
	 * Specifies whether an HTML document should be written
	 * in order to include the tiled image in a web page.
	 * The default value is <code>false</code>, i.e. no HTML
	 * file will be written.
	 * @param writeHtmlIndex the new value
	 */
	public void setWriteHtmlIndex(boolean writeHtmlIndex) {
		this.writeHtmlIndex = writeHtmlIndex;
	}

	/**
	 * Gets the value of the <code>writeHtmlIndex</code> flag.
	 */
	public boolean isWriteHtmlIndex() {
		return writeHtmlIndex;
	}

	/**
	 * Specifies the maximum width and height that a single
	 * tile may have. The real tile size may be smaller for
	 * some tiles (at the right and bottom border of the image).
	 * Values for rows and columns to export are calculated
	 * automatically from this value.
	 * @param maxTileWidth the desired maximum tile width in
	 * 					(exported) pixels
	 * @param maxTileHeight the desired maximum tile height in
	 * 					(exported) pixels
	 */
	public void setMaxTileSize(int maxTileWidth, int maxTileHeight) {
		this.maxTileWidth = maxTileWidth;
		this.maxTileHeight = maxTileHeight;
		this.useMaxTileSize = true;
	}

	/**
	 * Specifies the number of rows that the exported image
	 * should consist of.
	 * Calling this method turns off the maximum tile size mode.
	 */
	public void setRows(int rows) {
		this.rows = rows;
		this.useMaxTileSize = false;
	}

	public void setColumns(int columns) {
		this.columns = columns;
		this.useMaxTileSize = false;
	}

	public boolean needsOutputFile() {
		return false;
	}

	public boolean isSelectionOnly() {
		return delegate.isSelectionOnly();
	}

	/**
	 * Exports the image(s).
	 * @param g the graph to export
	 * @param file the location for the first generated image file
	 * @throws java.io.IOException if something goes wrong.
	 */
	public void exportTiles(Graph g, String file) throws IOException {
		// remember old settings
		URL oldUrl = g.getUrl();
		// The active label is cast to Canvas; any other kind fails with ClassCastException before
		// the null check.
		Canvas view = (Canvas) g.getActiveLabel();
		if (view == null) {
			throw new IllegalArgumentException("graph has no associated Graph2DView");
		}
		int x0 = view.getViewPosition().x;
		int y0 = view.getViewPosition().y;
		int width = view.getWidth();
		int height = view.getHeight();
		double zoom = view.getZoom();

		// calculate appropriate tile size
		int tileWidth, tileHeight;
		if (!useMaxTileSize) {
			// Even split rounded up, e.g. width 1000 over 3 columns gives tiles 334 wide, covering
			// 1002 pixels.
			maxTileWidth = (int) Math.ceil((double) width / (double) columns);
			maxTileHeight = (int) Math.ceil((double) height / (double) rows);
			tileWidth = maxTileWidth;
			tileHeight = maxTileHeight;
		} else {
			// Derives the grid from the cap, e.g. width 1000 with max 300 gives 4 columns of 250.
			columns = (int) Math.ceil((double) width / (double) maxTileWidth);
			rows = (int) Math.ceil((double) height / (double) maxTileHeight);
			tileWidth = Math.min(maxTileWidth, (int) Math.ceil((double) width / (double) columns));
			tileHeight = Math.min(maxTileHeight, (int) Math.ceil((double) height / (double) rows));
		}

		// set tile size
		view.setSize(tileWidth, tileHeight);

		// Strips ".ext" from the file name, e.g. "out/g.png" gives prefix "out/g"; if the
		// extension is absent, lastIndexOf returns -1 and substring throws.
		String prefix = file.substring(0, (delegate != null ? file.lastIndexOf(delegate.getExtension()) - 1 : file.length())).replace(File.separatorChar, '/');

		int widthCounter = 0;
		// Overshoot of the rounded-up grid; in the 1000/3 example, rest 2 and widthNeeded 1, so
		// after one full column each later column is one pixel narrower.
		int widthRest = columns * tileWidth - width;
		int widthNeeded = columns - widthRest;
		int minTileWidth = tileWidth;
		int heightRest = rows * tileHeight - height;
		int heightNeeded = rows - heightRest;
		double viewPointX = x0 * zoom;
		double viewPointY = y0 * zoom;

		for (int column = 0; column < columns; ++column) {			
			// Once the full-width columns are used up, each column shrinks by one pixel, never
			// below 1, to absorb the rounding excess.
			if (widthNeeded == 0) {
				if (minTileWidth > 1) {
					minTileWidth--;
					view.setSize(minTileWidth, tileHeight);
				}
			}

			int remainingRows = heightNeeded;
			int minTileHeight = tileHeight;
			for (int row = 0; row < rows; ++row) {
				// The same one-pixel shrink on rows; minTileHeight resets for every column.
				if (remainingRows == 0) {
					if (minTileHeight > 1) {
						minTileHeight--;
						view.setSize(minTileWidth, minTileHeight);
					}
				}
				// Positions are tracked in zoomed pixels and divided back to world coordinates for
				// the view.
				view.setCenter(viewPointX / zoom, viewPointY / zoom);

				String proposedName = tileFileName(g, delegate, prefix, row, column);
				writeTile(g, delegate, proposedName, row, column);

				viewPointY += minTileHeight;
				remainingRows--;
			}
			// Restores the full row height before the next column so row shrinking starts over.
			view.setSize(minTileWidth, tileHeight);
			viewPointY = y0 * zoom;
			viewPointX += minTileWidth;
			widthNeeded--;
		}

		// Restores size and viewport so the caller's view is unchanged after export.
		view.setSize(width, height);
		view.setViewPoint(x0, y0);

		g.setUrl(oldUrl);

		if (isWriteHtmlIndex()) {
			// Calls delegate.getExtension, so the HTML index needs a non-null delegate.
			writeHtmlIndex(rows, columns, prefix, delegate.getExtension());
		}
	}

	protected void writeTile(Graph g, GraphExporter delegate, String proposedName, int row, int column) throws IOException {
		if (delegate != null) {
			delegate.exportTiles(g, proposedName);
		}
	}

	protected String tileFileName(Graph g, GraphExporter delegate, String prefix, int row, int col) {
		// Tile names are prefix + column_row, both 1-based, e.g. "out/g2_1.png"; the HTML index
		// must build the same pattern.
		return delegate != null ? new StringBuffer().append(prefix).append(1 + col).append('_').append(1 + row).append('.').append(delegate.getExtension()).toString()
				: new StringBuffer().append(prefix).append(1 + col).append('_').append(1 + row).toString();
	}

	private void writeHtmlIndex(int rowsToExport, int columnsToExport, String prefix, String extension) throws IOException {
		PrintWriter out = new PrintWriter(new FileWriter(prefix + ".html"));
		// Image sources are relative to the index file, so the tiles must sit in the same
		// directory.
		String indexName = prefix.substring(prefix.lastIndexOf('/') + 1);

		out.println("<html>");
		out.println("  <head></head>");
		out.println("  <body>");
		out.println("    <table cellspacing=0 cellpadding=0 border=0>");

		for (int y = 0; y < rowsToExport; ++y) {
			out.println("      <tr>");
			out.print("    ");
			for (int x = 0; x < columnsToExport; ++x) {
				// use 1-based indices in file naming
				out.println(new StringBuffer().append("        <td><img src=\"").append(indexName).append(1 + x).append('_').append(1 + y).append('.').append(extension).append("\"></td>").toString());
			}
			out.println("      </tr>");
		}
		out.println("    </table>");
		out.println("  </body>");
		out.println("</html>");
		out.close();
	}

	public String getExtension() {
		return delegate.getExtension();
	}


	public void read(Graph g, InputStream in) throws IOException {
		delegate.read(g, in);
	}

	public void write(Graph g, OutputStream out) throws IOException {
		delegate.write(g, out);
	}
}
