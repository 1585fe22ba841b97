/*
 * Shim for the textmining extraction library (org.textmining.extraction), which no registry
 * serves: the one type the runtime uses, handed on to POI.
 */
package org.textmining.extraction;

/**
 * The text of one document.
 */
public interface TextExtractor {

	String getText() throws Exception;
}
