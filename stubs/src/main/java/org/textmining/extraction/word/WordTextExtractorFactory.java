/*
 * Shim for the textmining extraction library (org.textmining.extraction.word), which no registry
 * serves: the factory the runtime calls, handed on to the Word extractor of POI scratchpad.
 */
package org.textmining.extraction.word;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hwpf.extractor.WordExtractor;
import org.textmining.extraction.TextExtractor;

/**
 * Reads the text of a Microsoft Word (97-2003, .doc) document.
 */
public class WordTextExtractorFactory {

	/**
	 * Parses the whole document from the stream; the caller closes the stream.
	 */
	public TextExtractor textExtractor(InputStream in) throws IOException {
		final WordExtractor extractor = new WordExtractor(in);
		return new TextExtractor() {
			public String getText() {
				return extractor.getText();
			}
		};
	}
}
