package app.filter;

import java.util.StringTokenizer;

/*
Splits text on white space, quotes, '=', '<' and '>', returning the
delimiters as tokens as well.
*/
class TagTokenizer extends StringTokenizer {
	public TagTokenizer(String text) {
		// With returnDelims true, every delimiter, including each single space, comes back as its
		// own one-character token.
		super(text, "\t\n\r\f\"=<> ", true);
	}
}
