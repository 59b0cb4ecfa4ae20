/*
 * Pairs a target file with an export format. The nested XML, HTML and CSV formats each build on
 * FormatDescriptor with a single name and a description, give a file extension and a type
 * constant, and inherit a string option map from ExportFormat. getOption reads that map with a
 * fallback.
 */
package com.zendeno.frontend.view;

import com.common.app.ui.FormatDescriptor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ExportRequest {

	/**
	 * HtmlFormat reports TYPE_PAGE; XmlFormat and CsvFormat report TYPE_FILE.
	 */
	public static final int TYPE_PAGE = 1;

	public static final int TYPE_FILE = 2;

	private File file;

	private ExportFormat format;

	public ExportRequest( File file, ExportFormat format ) {
		this.file = file;
		this.format = format;
	}

	public File getFile() {
		return file;
	}

	public ExportFormat getFormat() {
		return format;
	}

	/**
	 * Needs a non-null file and format; for example, it gives "file: out.csv, format: CSV".
	 */
	public String toString() {
		return new StringBuffer()
				.append( "file: " ).append( file.getPath() )
				.append( ", " )
				.append( "format: " ).append( format.toString() )
				.toString();
	}

	public static class XmlFormat
			extends ExportFormat {

		private static final String NAME_XML = "xml";
		private static final String DESCRIPTION_XML = "XML files";

		public XmlFormat() {
			super( NAME_XML, DESCRIPTION_XML );
		}

		@Override
		protected int getType() {
			return TYPE_FILE;
		}

		@Override
		public String getExtension() {
			return "xml";
		}

		@Override
		public String toString() {
			return "XML";
		}

	}

	public static class HtmlFormat
			extends ExportFormat {

		private static final String NAME_HTML = "html";
		private static final String DESCRIPTION_HTML = "Hypertext markup files";

		public HtmlFormat() {
			super( NAME_HTML, DESCRIPTION_HTML );
		}

		@Override
		protected int getType() {
			return TYPE_PAGE;
		}

		@Override
		public String getExtension() {
			return "html";
		}

		@Override
		public String toString() {
			return "HTML";
		}
	}

	public static class CsvFormat
			extends ExportFormat {

		private static final String NAME_CSV = "csv";
		private static final String DESCRIPTION_CSV = "Comma separated values";

		public CsvFormat() {
			super( NAME_CSV, DESCRIPTION_CSV );
		}

		@Override
		protected int getType() {
			return TYPE_FILE;
		}

		@Override
		public String getExtension() {
			return "csv";
		}

		@Override
		public String toString() {
			return "CSV";
		}

	}

	public static abstract class ExportFormat
			extends FormatDescriptor {

		/**
		 * Each format instance has its own map. It is handed out directly, so callers add options
		 * through getOptions().
		 */
		private Map<String, String> options = new HashMap<String, String>();

		protected ExportFormat( String[] names, String description ) {
			super( names, description );
		}

		protected ExportFormat( String name, String description ) {
			super( new String[] {name}, description );
		}

		/**
		 * The first name given to FormatDescriptor; the single-name constructor makes it that
		 * name.
		 */
		public String getName() {
			return getNames()[0];
		}

		public Map<String, String> getOptions() {
			return options;
		}

		/**
		 * A missing key or a stored null gives defaultValue; for example, getOption("sep", ",") on
		 * an empty map gives ",".
		 */
		public String getOption( String key, String defaultValue ) {
			String value = options.get( key );
			return value != null ? value : defaultValue;
		}

		/**
		 * Same string as getExtension(), e.g. "csv" for CsvFormat.
		 */
		public String getFileSuffix() {
			return getExtension();
		}

		public abstract String getExtension();

		protected abstract int getType();
	}

}
