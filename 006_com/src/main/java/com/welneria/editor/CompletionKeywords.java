/*
 * Builds the keyword map behind the editor's syntax highlighting: caller-supplied completion words
 * are added with token id 4, then a fixed set of Java keywords with ids 7, 8 and 6. The same
 * builder also serves getKeywords, which passes no extra words but a sink list, so the recording
 * map collects every fixed keyword in insertion order. That list is built on the first call,
 * wrapped as unmodifiable and cached in a static field for later calls. The constructor hands a
 * map built from the completion list to the C token marker.
 */
package com.welneria.editor;

import com.jidesoft.editor.KeywordMap;
import com.jidesoft.editor.tokenmarker.CTokenMarker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A CTokenMarker subclass that can be used to provide keywords for use in
 * the {@link JavadocEditor}'s display.  This allows the editor to highlight
 * keywords as "special" based on the supplied keyword list.
 */
public class CompletionKeywords extends CTokenMarker {
	/**
	 * Built lazily by getKeywords and shared by all callers afterwards.
	 */
	private static List keywords;

	public static List getKeywords() {
		if (keywords == null) {
			List result = new ArrayList();
			// Null extra words mean the recorded list holds only the fixed keywords, from
			// "package" through "enum".
			buildKeywordMapWithSink(null, result);
			keywords = Collections.unmodifiableList(result);
		}
		return keywords;
	}

	public static KeywordMap buildKeywordMap(List extraKeywords) {
		return buildKeywordMapWithSink(extraKeywords, null);
	}

	private static KeywordMap buildKeywordMapWithSink(
			List extraKeywords, List sink) {
		// False is passed as the map's ignore-case flag.
		KeywordMap k = new RecordingKeywordMap(false, sink);
		if (extraKeywords != null) {
			for (Iterator i = extraKeywords.iterator(); i.hasNext();) {
				// Each extra word is cast to String, so a list holding any other element type
				// throws a ClassCastException here.
				k.add((String) i.next(), (byte) 4);
			}
		}
		k.add("package", (byte) 7);
		k.add("import", (byte) 7);
		k.add("byte", (byte) 8);
		k.add("char", (byte) 8);
		k.add("short", (byte) 8);
		k.add("int", (byte) 8);
		k.add("long", (byte) 8);
		k.add("float", (byte) 8);
		k.add("double", (byte) 8);
		k.add("boolean", (byte) 8);
		k.add("void", (byte) 8);
		k.add("class", (byte) 8);
		k.add("interface", (byte) 8);
		k.add("abstract", (byte) 6);
		k.add("final", (byte) 6);
		k.add("private", (byte) 6);
		k.add("protected", (byte) 6);
		k.add("public", (byte) 6);
		k.add("static", (byte) 6);
		k.add("synchronized", (byte) 6);
		k.add("native", (byte) 6);
		k.add("volatile", (byte) 6);
		k.add("transient", (byte) 6);
		k.add("break", (byte) 6);
		k.add("case", (byte) 6);
		k.add("continue", (byte) 6);
		k.add("default", (byte) 6);
		k.add("do", (byte) 6);
		k.add("else", (byte) 6);
		k.add("for", (byte) 6);
		k.add("if", (byte) 6);
		k.add("instanceof", (byte) 6);
		k.add("new", (byte) 6);
		k.add("return", (byte) 6);
		k.add("switch", (byte) 6);
		k.add("while", (byte) 6);
		k.add("throw", (byte) 6);
		k.add("try", (byte) 6);
		k.add("catch", (byte) 6);
		k.add("extends", (byte) 6);
		k.add("finally", (byte) 6);
		k.add("implements", (byte) 6);
		k.add("throws", (byte) 6);
		k.add("this", (byte) 6);
		k.add("null", (byte) 6);
		k.add("super", (byte) 6);
		k.add("true", (byte) 6);
		k.add("false", (byte) 6);
		k.add("strictfp", (byte) 6);
		k.add("assert", (byte) 6);
		k.add("enum", (byte) 8);
		return k;
	}

	/**
	 * Creates a token marker that also highlights the given keywords.
	 */
	public CompletionKeywords(List keywordCompletions) {
		super(false, buildKeywordMap(keywordCompletions));
	}
}
