/*
 * Builds the keyword table that drives Java token marking on top of CTokenMarker. One builder
 * serves two uses. The constructor gets a map of caller-supplied extra keywords plus the fixed
 * Java keywords. keywordList intercepts each add call to collect the fixed keywords alone into a
 * cached, unmodifiable list.
 */
package com.welneria.codeeditor.completion2;

import com.jidesoft.editor.KeywordMap;
import com.jidesoft.editor.tokenmarker.CTokenMarker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JavaTokenMarker2 extends CTokenMarker {
	/**
	 * Built on the first call to keywordList and reused afterwards; it holds the fixed keywords
	 * only, in the order they are added below.
	 */
	private static List<String> keywords;

	public static List<String> keywordList() {
		if (keywords == null) {
			List<String> keywordList = new ArrayList<>();
			buildKeywordMap(null, keywordList);
			keywords = Collections.unmodifiableList(keywordList);
		}
		return keywords;
	}

	public static KeywordMap createKeywordMap(List<String> keywordList) {
		return buildKeywordMap(keywordList, null);
	}

	private static KeywordMap buildKeywordMap(List<String> keywordList, List<String> allKeywords) {
		// every added keyword is also collected in allKeywords if that list is given
		KeywordMap km = new KeywordMap(false) {
			@Override
			public void add(String keyword, byte id) {
				if (allKeywords != null) {
					allKeywords.add(keyword);
				}
				super.add(keyword, id);
			}
		};
		// Caller-supplied extras go in first, each with id 4; a null list adds none, as happens in
		// keywordList.
		if (keywordList != null) {
			for (String keyword : keywordList) {
				km.add(keyword, (byte) 4);
			}
		}
		km.add("package", (byte) 7);
		km.add("import", (byte) 7);
		km.add("byte", (byte) 8);
		km.add("char", (byte) 8);
		km.add("short", (byte) 8);
		km.add("int", (byte) 8);
		km.add("long", (byte) 8);
		km.add("float", (byte) 8);
		km.add("double", (byte) 8);
		km.add("boolean", (byte) 8);
		km.add("void", (byte) 8);
		km.add("class", (byte) 8);
		km.add("interface", (byte) 8);
		km.add("abstract", (byte) 6);
		km.add("final", (byte) 6);
		km.add("private", (byte) 6);
		km.add("protected", (byte) 6);
		km.add("public", (byte) 6);
		km.add("static", (byte) 6);
		km.add("synchronized", (byte) 6);
		km.add("native", (byte) 6);
		km.add("volatile", (byte) 6);
		km.add("transient", (byte) 6);
		km.add("break", (byte) 6);
		km.add("case", (byte) 6);
		km.add("continue", (byte) 6);
		km.add("default", (byte) 6);
		km.add("do", (byte) 6);
		km.add("else", (byte) 6);
		km.add("for", (byte) 6);
		km.add("if", (byte) 6);
		km.add("instanceof", (byte) 6);
		km.add("new", (byte) 6);
		km.add("return", (byte) 6);
		km.add("switch", (byte) 6);
		km.add("while", (byte) 6);
		km.add("throw", (byte) 6);
		km.add("try", (byte) 6);
		km.add("catch", (byte) 6);
		km.add("extends", (byte) 6);
		km.add("finally", (byte) 6);
		km.add("implements", (byte) 6);
		km.add("throws", (byte) 6);
		km.add("this", (byte) 6);
		km.add("null", (byte) 6);
		km.add("super", (byte) 6);
		km.add("true", (byte) 6);
		km.add("false", (byte) 6);
		km.add("strictfp", (byte) 6);
		km.add("assert", (byte) 6);

		// These later words are added after the classic set, so keywordList ends with them.
		km.add("enum", (byte) 8);
		km.add("var", (byte) 6);
		km.add("yield", (byte) 6);
		km.add("record", (byte) 8);
		km.add("sealed", (byte) 8);
		km.add("permits", (byte) 8);

		return km;
	}

	/**
	 * Every marker builds its own KeywordMap from the given extras, while the keywordList cache is
	 * shared by all callers.
	 */
	public JavaTokenMarker2(List<String> keywordList) {
		super(false, createKeywordMap(keywordList));
	}

}
