package com.selmevel.ui.html;

import java.net.URL;

/**
 * Tells HtmlUtils where exported images go and where image resources are found: images are
 * written to and referenced from the named directory under the export folder.
 */
public interface ImageResolver {

	String getImageDirectory();

	URL resolveUrl(String resourcePart);
}
