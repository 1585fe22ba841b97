/*
 * Creates POI workbooks: an empty one in the binary XLS format or the XML-based XLSX format, or
 * one read from a stream whose format is found from its leading bytes. The XLSX workbook class and
 * both header checks are reached only by class name through reflection, so a missing class shows
 * up as an exception at call time. create tests for an OLE2 header first, then an OOXML header,
 * and builds the matching workbook from that same stream.
 */
package com.cyderex.rtx.excel;

import com.cyderex.rtx.RTXException;

import java.io.InputStream;
import java.io.PushbackInputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;

public class WorkbookFactory {

	/**
	 * Class object for InputStream, looked up once on first use and reused for every later
	 * reflective lookup.
	 */
	static Class inputStreamClass;

	public static Workbook createXLSWorkbook() {
		return new HSSFWorkbook();
	}

	public static Workbook createXLSXWorkbook() throws RTXException {
		try {
			Class clazz = Class
					.forName("org.apache.poi.xssf.usermodel.XSSFWorkbook");
			// Any failure, such as the XSSF classes not being on the classpath, is wrapped in an
			// RTXException.
			return (Workbook) clazz.getConstructor(null).newInstance(null);
		} catch (Exception e) {
			throw new RTXException("Unable to create a new XLSX workbook", e);
		}
	}

	public static Workbook create(InputStream input) throws Exception {
		// If clearly doesn't do mark/reset, wrap up
		if (!input.markSupported()) {
			// The header checks read the first bytes and must put them back; a stream without
			// mark/reset gets an 8-byte pushback buffer for this.
			input = new PushbackInputStream(input, 8);
		}

		Class poifsClazz = Class
				.forName("org.apache.poi.poifs.filesystem.POIFSFileSystem");
		if (Boolean.TRUE.equals(poifsClazz.getMethod("hasPOIFSHeader",
				new Class[] { inputStreamClass != null ? inputStreamClass
						: (inputStreamClass = Class
								.forName("java.io.InputStream")) })
				.invoke(poifsClazz, new Object[] { input }))) {
			return new HSSFWorkbook(input);
		}

		Class poiXmlDocClazz = Class
				.forName("org.apache.poi.POIXMLDocument");
        if (Boolean.TRUE.equals(poiXmlDocClazz.getMethod("hasOOXMLHeader",  new Class[] { inputStreamClass != null ? inputStreamClass
				: (inputStreamClass = Class.forName("java.io.InputStream"))}).invoke(poifsClazz, new Object[] {input}))) {
			Class clazz = Class
					.forName("org.apache.poi.xssf.usermodel.XSSFWorkbook");
			return (Workbook) clazz.getConstructor(
					new Class[] { inputStreamClass != null ? inputStreamClass
							: (inputStreamClass = Class
									.forName("java.io.InputStream")) }).newInstance(
					new Object[] { input });
		}
		
		throw new IllegalArgumentException(
				"The input stream is neither an OLE2 stream, nor an OOXML stream.");
	}

}
