/*
 * Splits on whitespace, quote, '=', '<' and '>', returning each delimiter as a token too.
 */
package app.job;

import java.util.StringTokenizer;

class TagTokenizer extends StringTokenizer {

	public TagTokenizer(String source) {
		super(source,"\t\n\r\f\"=<> ",true);
	}

}
