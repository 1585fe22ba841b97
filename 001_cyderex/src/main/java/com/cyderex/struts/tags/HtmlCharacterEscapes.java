package com.cyderex.struts.tags;

import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharacterEscapes;

/**
 * JSON escapes for JSON written straight into HTML: the characters that could end a script block
 * or an attribute (&lt; &gt; &amp; ' ") are written as Unicode escapes.
 */
public class HtmlCharacterEscapes extends CharacterEscapes {

	private static final long serialVersionUID = -4219466183452101497L;

	private final int[] asciiEscapes;

	public HtmlCharacterEscapes() {
		int[] escapes = CharacterEscapes.standardAsciiEscapesForJSON();
		escapes['<'] = CharacterEscapes.ESCAPE_STANDARD;
		escapes['>'] = CharacterEscapes.ESCAPE_STANDARD;
		escapes['&'] = CharacterEscapes.ESCAPE_STANDARD;
		escapes['\''] = CharacterEscapes.ESCAPE_STANDARD;
		escapes['"'] = CharacterEscapes.ESCAPE_STANDARD;
		asciiEscapes = escapes;
	}

	@Override
	public int[] getEscapeCodesForAscii() {
		return asciiEscapes;
	}

	@Override
	public SerializableString getEscapeSequence(int ch) {
		// Only ASCII characters are escaped, all through the standard escapes above.
		return null;
	}
}
