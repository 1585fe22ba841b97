/*
 * Wraps one POI workbook of either format and gives import/export code cached fonts, palette
 * colours, data formats and styles. It also turns cell values into Java objects, either by a
 * requested type or by the cell's format, and writes strings back as typed cell values. A style is
 * described by a property map (dataFormat, font-weight, background, color, border-color, border,
 * border-style, wrapText) that configureStyle applies through getFont, the colour helpers and
 * getDataFormat. An XLS workbook takes colours as custom palette indices, while an XLSX workbook
 * takes colour objects that are built and set through reflection. Formula cells are evaluated in
 * place when read and then restored.
 */
package com.cyderex.rtx.excel;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.localization.LocalizationHelper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class WorkbookHelper {

	public static final String DEFAULT_FONT_NAME = "Arial";

	public final Workbook wb;

	public final RTXManager mgr;

	public final ModelService ms;

	public final Font BOLD_FONT;

	public final Font NORMAL_FONT;

	/**
	 * Font cache keyed by "name_boldweight_colour"; a null colour appears as "null" in the key.
	 */
	private Map fonts = new HashMap();

	/**
	 * Palette colours for XLS workbooks, keyed by "r_g_b" of the signed byte values; its size also
	 * sets the next free palette index.
	 */
	private Map colors = new HashMap();

	/**
	 * Maps each caller's pattern, as given before normalizing, to its workbook format index.
	 */
	private Map formats = new HashMap();

	/**
	 * Styles registered by createNewStyle, stored under the caller's own key.
	 */
	private Map styleCache = new HashMap();

	private FormulaEvaluator evaluator;

	static Class byteArrayClass;

	static Class cellStyleClass;

	public WorkbookHelper(InputStream input, RTXManager mgr) throws Exception {
		this(WorkbookFactory.create(input), mgr);
	}

	/**
	 * wb is assigned before the two default fonts are built, because getFont reads it to pick the
	 * colour path; the cache maps are already set up by their field initializers.
	 */
	public WorkbookHelper(Workbook wb, RTXManager mgr) throws RTXException {
		this.wb = wb;
		this.mgr = mgr;
		BOLD_FONT = getFont(DEFAULT_FONT_NAME, Font.BOLDWEIGHT_BOLD, null);
		NORMAL_FONT = getFont(DEFAULT_FONT_NAME, Font.BOLDWEIGHT_NORMAL, null);
		evaluator = wb.getCreationHelper().createFormulaEvaluator();
		ms = mgr.getModelService();
	}

	/**
	 * Checked by class name, so this class needs no compile-time reference to the XSSF types.
	 */
	public boolean isXLSXWorkbook() {
		if (wb.getClass().getName().indexOf("XSSFWorkbook") != -1)
			return true;
		return false;
	}

    public boolean isXLSWorkbook() {
		return wb instanceof HSSFWorkbook;
	}

	/**
	 * Returns the same Font object for the same name, weight and colour, so fonts are shared
	 * instead of being created again for each style. A blank name falls back to Arial. A null
	 * colour means automatic. On XLS a code becomes a palette index; on XLSX it becomes a colour
	 * object that is set reflectively.
	 */
	public Font getFont(String fontName, short boldweight, String colorCode) {
		fontName = StringUtils.defaultIfEmpty(fontName, DEFAULT_FONT_NAME);
		String key = new StringBuffer(String.valueOf(fontName)).append("_")
				.append(boldweight).append("_").append(colorCode).toString();
		Font font = (Font) fonts.get(key);
		if (font == null) {
			font = wb.createFont();
			font.setFontName(fontName);
			font.setBoldweight(boldweight);
			if (colorCode == null)
				font
						.setColor(IndexedColors.AUTOMATIC
								.getIndex());
			else if (isXLSWorkbook())
				font.setColor(getXLSColor(colorCode.toUpperCase()));
			else if (isXLSXWorkbook())
				setXLSXColor(font, "setColor", getXLSXColor(colorCode));
			fonts.put(key, font);
		}
		return font;
	}

	/**
	 * Accepts "#RRGGBB" hex or a decimal "r,g,b" list. An unparseable part becomes 0, and values
	 * above 127 wrap to negative bytes while keeping their low 8 bits.
	 */
	public short getXLSColor(String code) {
		if (code.startsWith("#")) {
			byte[] color = decodeColor(code);
			return getColorIndex(color[0], color[1], color[2]);
		}
		String values[] = StringUtils.split(code, ",");
		byte red = (byte) NumberUtils.toInt(values[0].trim());
		byte green = (byte) NumberUtils.toInt(values[1].trim());
		byte blue = (byte) NumberUtils.toInt(values[2].trim());
		return getColorIndex(red, green, blue);
	}

	/**
	 * Builds an XSSFColor from the three RGB bytes. Only codes that Integer.decode accepts get
	 * this far; any failure, including a comma list, returns null.
	 */
	private Object getXLSXColor(String code) {
		try {
			Class c = Class.forName("org.apache.poi.xssf.usermodel.XSSFColor");
			return c
					.getConstructor(new Class[] { byteArrayClass != null ? byteArrayClass
									: (byteArrayClass = Class.forName("[B")) })
					.newInstance(new Object[] { decodeColor(code) });
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Integer.decode reads the "#" prefix as hex: "#FF8000" gives 0xFF8000, which splits into the
	 * bytes 0xFF, 0x80 and 0x00.
	 */
	private byte[] decodeColor(String code) {
		int rgb = Integer.decode(code).intValue();
		return (new byte[] { (byte) (rgb >> 16 & 255),
				(byte) (rgb >> 8 & 255), (byte) (rgb & 255) });
	}

	/**
	 * Each new RGB triple takes the next custom palette slot, and repeat triples reuse their slot.
	 * Non-XLS workbooks get -1 and cache nothing.
	 */
	private short getColorIndex(byte red, byte green, byte blue) {
		String key = (new StringBuffer(String.valueOf(red))).append("_")
				.append(green).append("_").append(blue).toString();
		if (wb instanceof HSSFWorkbook) {
			Object color = (Color) colors.get(key);
			if (color == null) {
				HSSFPalette palette = ((HSSFWorkbook) wb).getCustomPalette();
				// The first new colour gets index 1+0+8 = 9, the second 10, and so on.
				short index = (short) (1
						+ colors.size() + 8);
				palette.setColorAtIndex(index, red, green, blue);
				color = palette.getColor(index);
				colors.put(key, color);
			}
			return ((HSSFColor) color).getIndex();
		} else {
			return -1;
		}
	}

	/**
	 * Registers a pattern with the workbook once, then returns the cached index.
	 */
	private short getDataFormat(String pattern) {
		Short c = (Short) formats.get(pattern);
		if (c == null) {
			DataFormat format = wb.createDataFormat();
			c = new Short(format.getFormat(normalizePattern(pattern)));
			formats.put(pattern, c);
		}
		return c.shortValue();
	}

	/**
	 * If every decimal place is optional, the first one is made fixed: "#,##0.###" becomes
	 * "#,##0.0##". Patterns with other characters after the last dot stay as they are.
	 */
	private String normalizePattern(String pattern) {
		if (pattern.indexOf(".#") >= 0) {
			String integerPart = StringUtils.substringBeforeLast(pattern, ".");
			String decimalPart = StringUtils.substringAfterLast(pattern, ".");
			if (StringUtils.containsOnly(decimalPart, "#"))
				return (new StringBuffer(String.valueOf(integerPart))).append(
						".0").append(decimalPart.substring(1)).toString();
		}
		return pattern;
	}

	/**
	 * A later call with the same key replaces the cached style; the earlier style stays in the
	 * workbook.
	 */
	public CellStyle createNewStyle(Object key) {
		CellStyle style = wb.createCellStyle();
		styleCache.put(key, style);
		return style;
	}

	/**
	 * Absent properties leave the style as it is, except the font, which is always set to bold or
	 * normal. Colour codes are upper-cased before decoding.
	 */
	public void configureStyle(CellStyle style, Map properties) {
		String dataFormat = (String) properties.get("dataFormat");
		if (!StringUtils.isBlank(dataFormat))
			style.setDataFormat(getDataFormat(dataFormat));
		String fontWeight = (String) properties.get("font-weight");
		style.setFont("bold".equalsIgnoreCase(fontWeight) ? BOLD_FONT
				: NORMAL_FONT);
		String backgroundCode = (String) properties.get("background");
		if (backgroundCode != null) {
			Object bg;
			if (isXLSWorkbook()) {
				short color = getXLSColor(backgroundCode.toUpperCase());
				// For a solid fill, XLS shows the foreground colour, so both the foreground and
				// background are set to the same index.
				style.setFillBackgroundColor(color);
				style.setFillForegroundColor(color);
			} else if (isXLSXWorkbook()) {
				bg = getXLSXColor(backgroundCode.toUpperCase());
				setXLSXColor(style, "setFillBackgroundColor", bg);
				setXLSXColor(style, "setFillForegroundColor", bg);
			}
			// The fill colour does not show without a fill pattern.
			style.setFillPattern(CellStyle.SOLID_FOREGROUND);
		}
		// Runs after font-weight, so a colour replaces the plain bold or normal font.
		String colorCode = (String) properties.get("color");
		if (colorCode != null) {
			boolean bold = "bold".equalsIgnoreCase(fontWeight);
			style.setFont(getFont(null,
					bold ? Font.BOLDWEIGHT_BOLD : Font.BOLDWEIGHT_NORMAL,
					colorCode.toUpperCase()));
		}
		String borderColorCode = (String) properties.get("border-color");
		// One colour is applied to all four sides, whether or not a border is drawn on them.
		if (borderColorCode != null) {
			Object bc;
			if (isXLSWorkbook()) {
				short color = getXLSColor(borderColorCode
						.toUpperCase());
				style.setBottomBorderColor(color);
				style.setTopBorderColor(color);
				style.setRightBorderColor(color);
				style.setLeftBorderColor(color);
			} else if (isXLSXWorkbook()) {
				bc = getXLSXColor(borderColorCode
						.toUpperCase());
				setXLSXColor(style, "setBottomBorderColor", bc);
				setXLSXColor(style, "setTopBorderColor", bc);
				setXLSXColor(style, "setRightBorderColor", bc);
				setXLSXColor(style, "setLeftBorderColor", bc);
			}
		}
		String border = (String) properties.get("border");
		// Sides are found by substring, so "left,bottom" or "LEFTBOTTOM" both set the left and
		// bottom borders.
		if (border != null) {
			border = border.toUpperCase();
			String bs = (String) properties.get("border-style");
			// Defaults to a thin border. A name such as "dashed" is looked up as the CellStyle
			// constant BORDER_DASHED; an unknown name keeps the default.
			short borderStyle = CellStyle.BORDER_THIN;
			if (!StringUtils.isBlank(bs))
				try {
					bs = (new StringBuffer("BORDER_")).append(
							bs.toUpperCase()).toString();
					Field field = (cellStyleClass != null ? cellStyleClass
							: (cellStyleClass = Class
									.forName("org.apache.poi.ss.usermodel.CellStyle")))
							.getField(bs);
					borderStyle = field
							.getShort((cellStyleClass != null ? cellStyleClass
									: (cellStyleClass = Class
											.forName("org.apache.poi.ss.usermodel.CellStyle"))));
				} catch (Exception exception) {
				}
			if (border.indexOf("LEFT") != -1)
				style.setBorderLeft(borderStyle);
			if (border.indexOf("RIGHT") != -1)
				style.setBorderRight(borderStyle);
			if (border.indexOf("TOP") != -1)
				style.setBorderTop(borderStyle);
			if (border.indexOf("BOTTOM") != -1)
				style.setBorderBottom(borderStyle);
		}
		Object wrap = properties.get("wrapText");
		// Only the exact String "true" turns wrapping on; a Boolean value or "TRUE" is ignored.
		if ("true".equals(wrap)) {
			style.setWrapText(true);
		}
	}

	/**
	 * Calls the named method on the style or font with an XSSFColor argument. Any failure is
	 * swallowed, which leaves the colour unchanged.
	 */
	private void setXLSXColor(Object styleOrFont, String methodName,
			Object color) {
		try {
			styleOrFont.getClass().getMethod(methodName,
					new Class[] { Class.forName("org.apache.poi.xssf.usermodel.XSSFColor") })
					.invoke(styleOrFont, new Object[] { color });
		} catch (Exception exception) {
		}
	}

	/**
	 * Returns null for a key that was never passed to createNewStyle.
	 */
	public CellStyle getStyle(Object key) {
		return (CellStyle) styleCache.get(key);
	}

	/**
	 * Turns letters into a zero-based column index in base 26 where A=1. Character.getNumericValue
	 * gives A=10, so subtracting 9 gives 1. For "AB": B gives 2, A gives 1×26, so the total is 28
	 * and the result is 27.
	 */
	public static int convertColStringToNum(String colCode) {
		colCode = colCode.trim().toUpperCase();
		int result = 0;
		int pos = 0;
		for (int i = colCode.length() - 1; i > -1; i--) {
			char thechar = colCode.charAt(i);
			if (pos == 0)
				result += Character.getNumericValue(thechar) - 9;
			else
				result += (Character.getNumericValue(thechar) - 9) * (int) Math.pow(26, pos);
			pos++;
		}
		return (result - 1);
	}

	/**
	 * Converts a cell to the requested type ("date", "time", "timestamp", "string", "integer",
	 * "boolean", "blob" and others). A null cell gives null.
	 */
	public Object getCellValue(Cell cell, String type) {
		if (cell == null)
			return null;
		int valueType = cell.getCellType();
		boolean isFormula = valueType == Cell.CELL_TYPE_FORMULA;
		String formula = null;
		try {
			if (isFormula) {
                formula = cell.getCellFormula();
				// Cached results are cleared so the formula is computed from the current values of
				// the cells it refers to. evaluateInCell then replaces the formula with its
				// result, which is why the finally block puts the formula back.
				evaluator.clearAllCachedResultValues();
				evaluator.evaluateInCell(cell);
				valueType = cell.getCellType();
			}
			switch (valueType) {
			case Cell.CELL_TYPE_NUMERIC:
				double value = cell.getNumericCellValue();
				if (LocalizationHelper.isDateTimeType(type)) {
					Date date = cell.getDateCellValue();
					if (date == null)
						return null;
					long time = date.getTime();
					// A date/time type other than these three drops through to the integer,
					// boolean and Double checks below.
					if (type.equals("date"))
						return new java.sql.Date(time);
					if (type.equals("time"))
						return new Time(time);
					if (type.equals("timestamp"))
						return new Timestamp(time);
				} else if ("string".equals(type)) {
					if (DateUtil
							.isCellDateFormatted(cell)) {
						long time = DateUtil.getJavaDate(value)
								.getTime();
						Timestamp timestamp = new Timestamp(time);
						// A midnight time yields only the date part, "yyyy-mm-dd".
						if (timestamp.toString().endsWith(" 00:00:00.0"))
							return (new java.sql.Date(timestamp
									.getTime())).toString();
						if (timestamp.toString().startsWith(
								"1970-01-01 "))
							return (new Time(timestamp.getTime()))
									.toString();
						return timestamp.toString();
					}
					// At most six decimals, with a dot separator whatever the default locale:
					// 3.14000 gives "3.14" and 2.0 gives "2".
					return (new DecimalFormat("#.######", new DecimalFormatSymbols(Locale.US)))
							.format(value);
				}
				// Truncates toward zero, so 2.9 gives 2; for "boolean" any non-zero value is true.
				if (type.equals("integer"))
					return new Integer((int) value);
				if (type.equals("boolean"))
					return value != 0.0D;
				return new Double(value);

			case Cell.CELL_TYPE_BOOLEAN:
				boolean b = cell.getBooleanCellValue();
				if ("string".equals(type))
					return Boolean.toString(b);
				else
					return b;

			default:
				String value1 = cell.getRichStringCellValue().getString();
				// For "blob" the text is handed to BLOBHelper, and a failure there gives null.
				if (type.equalsIgnoreCase("blob")) {
					try {
						return BLOBHelper.getRTXBLOBData(value1, mgr);
					} catch (RTXException e) {
						return null;
					}
				}
				return value1;

			// Error cells give null.
			case Cell.CELL_TYPE_ERROR:
			case Cell.CELL_TYPE_FORMULA:
				return null;
			}
		} finally {
			if (isFormula) {
				cell.setCellFormula(formula);
				cell.setCellType(Cell.CELL_TYPE_FORMULA);
			}
		}
	}

	/**
	 * Picks the Java type from the cell itself: date-formatted numbers through getDateValue, other
	 * numbers through getNumericValue, booleans as Boolean, text trimmed, and errors as null.
	 */
	public Object getCellValue(Cell cell) {
		if (cell == null)
			return null;
		int valueType = cell.getCellType();
		boolean isFormula = valueType == Cell.CELL_TYPE_FORMULA;
		String formula = null;
		try {
			if (isFormula) {
                formula = cell.getCellFormula();
				evaluator.clearAllCachedResultValues();
				evaluator.evaluateInCell(cell);
				valueType = cell.getCellType();
			}
			switch (valueType) {

			case Cell.CELL_TYPE_NUMERIC:
				if (DateUtil.isCellDateFormatted(cell))
					return getDateValue(cell);
				else
					return getNumericValue(cell);

			case Cell.CELL_TYPE_BOOLEAN:
				return cell.getBooleanCellValue();

			default:
				RichTextString value = cell.getRichStringCellValue();
				return value != null ? value.getString().trim() : "";

			case Cell.CELL_TYPE_ERROR:
			case Cell.CELL_TYPE_FORMULA:
				return null;

			}
		} finally {
			if (isFormula) {
				cell.setCellFormula(formula);
				cell.setCellType(Cell.CELL_TYPE_FORMULA);
			}
		}
	}

	/**
	 * The type comes from letters in the format: "DD/MM/YYYY" has D only and gives a Date, "HH:MM"
	 * has H only and gives a Time, and both or neither give a Timestamp.
	 */
	private static Object getDateValue(Cell cell) {
		Date date = cell.getDateCellValue();
		if (date == null)
			return null;
		long time = date.getTime();
		String dateFormat = cell.getCellStyle()
				.getDataFormatString().toUpperCase();
		boolean containsDay = StringUtils.contains(dateFormat, "D");
		boolean containsHour = StringUtils.contains(dateFormat, "H");
		if (containsDay && containsHour)
			return new Timestamp(time);
		if (containsDay)
			return new java.sql.Date(time);
		if (containsHour)
			return new Time(time);
		else
			return new Timestamp(time);
	}

	/**
	 * A format with no dot that is not General gives a truncated Integer, so 3.7 under "0" gives
	 * 3. Under General, a whole value such as 5.0 gives Integer 5, while 5.5 stays a Double.
	 */
	private static Object getNumericValue(Cell cell) {
		String dataFormat = cell.getCellStyle().getDataFormatString();
		if (dataFormat != null && dataFormat.indexOf(".") == -1
				&& !dataFormat.equalsIgnoreCase("GENERAL"))
			return new Integer((int) cell.getNumericCellValue());
		Double d = new Double(cell.getNumericCellValue());
		if (dataFormat.equalsIgnoreCase("GENERAL")
				&& d.toString().endsWith(".0"))
			return new Integer(d.intValue());
		else
			return d;
	}

	/**
	 * Tries parses from narrowest to widest, and the first one that succeeds decides the type.
	 * "12" is stored as a number, "1.5" as a double, then JDBC timestamp, time and date forms are
	 * tried, then true/false in any case, and anything else becomes rich text. A blank value
	 * leaves the cell as it is.
	 */
	public void setCellValue(Cell cell, String value) {
		if (StringUtils.isBlank(value))
			return;
		try {
			cell.setCellValue(Integer.parseInt(value));
			return;
		} catch (Exception exception) {
		}
		try {
			cell.setCellValue(Double.parseDouble(value));
			return;
		} catch (Exception exception1) {
		}
		try {
			cell.setCellValue(Timestamp.valueOf(value));
			return;
		} catch (Exception exception2) {
		}
		try {
			cell.setCellValue(Time.valueOf(value));
			return;
		} catch (Exception exception3) {
		}
		try {
			cell.setCellValue(java.sql.Date.valueOf(value));
			return;
		} catch (Exception exception4) {
		}
		if ("true".equalsIgnoreCase(value))
			cell.setCellValue(true);
		else if ("false".equalsIgnoreCase(value))
			cell.setCellValue(false);
		else
			cell.setCellValue(wb.getCreationHelper().createRichTextString(value));
	}

	public Sheet createSheet(String title) {
		Sheet sheet = wb.createSheet(title);
		PrintSetup printSetup = sheet.getPrintSetup();
		printSetup.setPaperSize((short) 9);
		return sheet;
	}

	/**
	 * Creates the row when it is missing, so the result is never null but reading can add empty
	 * rows.
	 */
	public static Row getRow(Sheet sheet, int rowIndex) {
		Row row = sheet.getRow(rowIndex);
		if (row == null)
			row = sheet.createRow(rowIndex);
		return row;
	}

	/**
	 * Creates the cell when it is missing, so the result is never null.
	 */
	public static Cell getCell(Row row, int columnIndex) {
		Cell cell = row.getCell(columnIndex);
		if (cell == null)
			cell = row.createCell(columnIndex);
		return cell;
	}

	public static Cell getCell(Sheet sheet, int rowIndex, int columnIndex) {
		return getCell(getRow(sheet, rowIndex), columnIndex);
	}

	/**
	 * Splits an A1-style reference into letters for the column and everything else for the row:
	 * "B3" gives column 1 and row 2, both zero-based. A blank code gives null.
	 */
	public static Cell getCell(Sheet sheet, String cellCode) {
		if (StringUtils.isBlank(cellCode))
			return null;
		cellCode = cellCode.toUpperCase();
		String column = "";
		String row = "";
		for (int i = 0; i < cellCode.length(); i++) {
			char c = cellCode.charAt(i);
			if (Character.isLetter(c))
				column = (new StringBuffer(String.valueOf(column))).append(c)
						.toString();
			else
				row = (new StringBuffer(String.valueOf(row))).append(c)
						.toString();
		}

		int columnIndex = convertColStringToNum(column);
		int rowIndex = NumberUtils.toInt(row) - 1;
		return getCell(sheet, rowIndex, columnIndex);
	}

	public RichTextString createRichTextString(String text) {
		return wb.getCreationHelper().createRichTextString(text);
	}

	public ClientAnchor createClientAnchor() {
		return wb.getCreationHelper().createClientAnchor();
	}

}
