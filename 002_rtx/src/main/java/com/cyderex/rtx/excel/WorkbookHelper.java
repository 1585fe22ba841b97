/*
 * Wraps one POI workbook, either binary XLS or XLSX, to create styled sheets and to read and write
 * typed cell values. Fonts, palette colours, data formats and cell styles are cached per helper,
 * so repeated requests reuse one workbook object instead of adding duplicates. configureStyle
 * turns a CSS-like map of properties into a CellStyle through those caches, and picks indexed HSSF
 * colours or reflective XSSFColor calls depending on the workbook type. The getCellValue variants
 * convert cell contents to Java values, evaluating formulas with one shared evaluator;
 * setCellValue guesses a type from text.
 */
package com.cyderex.rtx.excel;

import com.cyderex.data.blob.Blob;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.Blobs;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.rtx.model.ModelService;

import java.io.InputStream;
import java.lang.reflect.Method;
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
   public final RTXManager rtx;
   public final ModelService ms;
   /**
    * Both default fonts are built in the constructor through getFont, so they are also entries in
    * the font cache.
    */
   public final Font BOLD_FONT;
   public final Font NORMAL_FONT;

   /**
    * Maps "name_boldweight_color" to a Font; a null colour appears as "null" in the key.
    */
   private Map fonts = new HashMap();
   /**
    * Maps "red_green_blue" (signed byte values) to the HSSF palette colour assigned to that
    * triple; its size also picks the next free palette index.
    */
   private Map colors = new HashMap();
   /**
    * Maps the pattern as the caller gave it, before normalizePattern, to its workbook format
    * index.
    */
   private Map formats = new HashMap();
   /**
    * Holds styles under caller-chosen keys; filled only by createNewStyle.
    */
   private Map styleCache = new HashMap();
   private FormulaEvaluator evaluator;

   /**
    * The workbook is built from the stream by WorkbookFactory, so the result may be either XLS or
    * XLSX.
    */
   public WorkbookHelper(InputStream is, RTXManager rtx) throws Exception {
      this(WorkbookFactory.create(is), rtx);
   }
   
   /**
    * The field initialisers have already created the cache maps, so getFont can run here; the
    * evaluator is created once and reused by both getCellValue methods.
    */
   public WorkbookHelper(Workbook wb, RTXManager rtx) throws RTXException {
      this.wb = wb;
      this.rtx = rtx;
      BOLD_FONT = getFont(DEFAULT_FONT_NAME, Font.BOLDWEIGHT_BOLD, null);
      NORMAL_FONT = getFont(DEFAULT_FONT_NAME, Font.BOLDWEIGHT_NORMAL, null);
      evaluator = wb.getCreationHelper().createFormulaEvaluator();
      ms = rtx.getModelService();
   }
   
   /**
    * Matching on the class name and using reflection elsewhere means no XSSF type is referenced
    * directly; only HSSF is checked with instanceof.
    */
   public boolean isXLSXWorkbook() {
      if (wb.getClass().getName().indexOf("XSSFWorkbook") != -1) {
         return true;
      }
      return false;
   }
   
   public boolean isXLSWorkbook() {
      return wb instanceof HSSFWorkbook;
   }

   /**
    * A null colour leaves the font on the automatic colour; otherwise the colour is resolved as a
    * palette index for XLS or as an XSSFColor set by reflection for XLSX. Callers get the same
    * Font object back for the same name, weight and colour text.
    */
   public Font getFont(String name, short boldweight, String color) {
      name = StringUtils.defaultIfEmpty(name, DEFAULT_FONT_NAME);
      String key = name + "_" + boldweight + "_" + color;
      Font font = (Font) fonts.get(key);
      if (font == null) {
         font = wb.createFont();
         font.setFontName(name);
         font.setBoldweight(boldweight);
         if (color == null) {
            font.setColor(IndexedColors.AUTOMATIC.getIndex());
         } else if (isXLSWorkbook()) {
            font.setColor(getXLSColor(color.toUpperCase()));
         } else if (isXLSXWorkbook()) {
            setXLSXColor(font, "setColor", getXLSXColor(color));
         }
         fonts.put(key, font);
      }
      return font;
   }

   /**
    * Accepts "#RRGGBB" or "r,g,b"; for example "#102030" and "16,32,48" both give the bytes 0x10,
    * 0x20, 0x30 and therefore the same cached palette entry.
    */
   public short getXLSColor(String color) {
      if (color.startsWith("#")) {
         byte[] c = decodeColor(color);
         return getColorIndex(c[0], c[1], c[2]);
      } else {
         final String[] args = StringUtils.split(color, ",");
         // Components go through NumberUtils.toInt, so a non-numeric part becomes 0; values above
         // 127 wrap into negative bytes, which still carry the right colour bits.
         final byte red = (byte) NumberUtils.toInt(args[0].trim());
         final byte green = (byte) NumberUtils.toInt(args[1].trim());
         final byte blue = (byte) NumberUtils.toInt(args[2].trim());
         return getColorIndex(red, green, blue);
      }
   }
   
   /**
    * Any exception, including a bad colour string, is swallowed and null is returned.
    */
   private Object getXLSXColor(String color) {
      try {
         return Class.forName("org.apache.poi.xssf.usermodel.XSSFColor").getConstructor(byte[].class).newInstance(new Object[] {decodeColor(color)});
      } catch (Exception e) {}
      return null;
   }
   
   
   /**
    * Integer.decode reads the "#" prefix as hex, so "#102030" gives 0x102030, split into red 0x10,
    * green 0x20 and blue 0x30.
    */
   private byte[] decodeColor(String color) {
      int c = Integer.decode(color);
      return new byte[] {
            (byte) ((c >> 16) & 0xFF),
            (byte) ((c >> 8) & 0xFF),
            (byte) ((c) & 0xFF) };
   }

   /**
    * For XLS each new colour overwrites a custom palette slot starting at index 9, then 10, and so
    * on as the map grows; an already-seen triple reuses its slot. Non-HSSF workbooks get -1.
    */
   private short getColorIndex(byte red, byte green, byte blue) {
      String key = red + "_" + green + "_" + blue;
      if (wb instanceof HSSFWorkbook) {
         Color c = (Color) colors.get(key);
         if (c == null) {
            // Color has not yet been set. Lets get a free custom colour and
            // set it.
            HSSFPalette palette = ((HSSFWorkbook) wb).getCustomPalette();
            // get a new custom colour automatically
            short index = (short) (colors.size() + 1 + 8);
            palette.setColorAtIndex(index, red, green, blue);
            c = palette.getColor(index);
            colors.put(key, c);
         }
         return ((HSSFColor) c).getIndex();
      }
      return -1;
   }
   
   /**
    * The index is cached under the raw pattern, while the normalized pattern is what the workbook
    * registers.
    */
   private short getDataFormat(String formatString) {
      Short index = (Short)formats.get(formatString);
      if (index == null) {
         DataFormat format = wb.createDataFormat();
         index = new Short(format.getFormat(normalizePattern(formatString)));
         formats.put(formatString, index);
      }
      return index;
   }

   /**
    * Makes the first optional decimal digit mandatory: "0.##" becomes "0.0#" and "#,##0.###"
    * becomes "#,##0.0##". Suffixes with anything other than '#' after the last dot are returned
    * unchanged.
    */
   private String normalizePattern(String pattern) {
      if (pattern.indexOf(".#") >= 0) {
         String prefix = StringUtils.substringBeforeLast(pattern, ".");
         String suffix = StringUtils.substringAfterLast(pattern, ".");
         if (StringUtils.containsOnly(suffix, new char[] {'#'})) {
            return prefix + ".0" + suffix.substring(1);
         }
      }
      return pattern;
   }

   /**
    * A second call with the same key replaces the cached style; the earlier style remains in the
    * workbook.
    */
   public CellStyle createNewStyle(Object key) {
      CellStyle style = wb.createCellStyle();
      styleCache.put(key, style);
      return style;
   }

   /**
    * Applies keys in a fixed order, and later keys can override earlier ones: "color" replaces the
    * font chosen by "font-weight" with a coloured font of the same weight. Missing keys leave the
    * matching style properties as they are.
    */
   public void configureStyle(CellStyle style, Map cssClass) {
      String dataFormat = (String) cssClass.get("dataFormat");
      if (!StringUtils.isBlank(dataFormat)) {
         style.setDataFormat(getDataFormat(dataFormat));
      }

      String fontWeight = (String) cssClass.get("font-weight");
      // Always sets a font, so a style configured here never keeps the workbook's default font.
      style.setFont("bold".equalsIgnoreCase(fontWeight) ? BOLD_FONT : NORMAL_FONT);
      
      String background = (String) cssClass.get("background");
      if (background != null) {
         if (isXLSWorkbook()) {
            // The same colour is set for background and foreground because the solid fill pattern
            // below draws the foreground colour.
            short color = getXLSColor(background.toUpperCase());
            style.setFillBackgroundColor(color);
            style.setFillForegroundColor(color);
         } else if (isXLSXWorkbook()) {
            Object color = getXLSXColor(background.toUpperCase());
            setXLSXColor(style, "setFillBackgroundColor", color);
            setXLSXColor(style, "setFillForegroundColor", color);
         }         
         style.setFillPattern(CellStyle.SOLID_FOREGROUND);
      }
      
      String color = (String) cssClass.get("color");
      if (color != null) {
         boolean isBolded = "bold".equalsIgnoreCase(fontWeight);
         style.setFont(getFont(null, isBolded ? Font.BOLDWEIGHT_BOLD : Font.BOLDWEIGHT_NORMAL, color.toUpperCase()));
      }
      
      // All four sides get the colour; whether a line is drawn depends on the "border" key.
      String borderColor = (String) cssClass.get("border-color");
      if (borderColor != null) {
         if (isXLSWorkbook()) {
            short borderColorIndex = getXLSColor(borderColor.toUpperCase());
            style.setBottomBorderColor(borderColorIndex);
            style.setTopBorderColor(borderColorIndex);
            style.setRightBorderColor(borderColorIndex);
            style.setLeftBorderColor(borderColorIndex);
         } else if (isXLSXWorkbook()) {
            Object xssfBorderColor = getXLSXColor(borderColor.toUpperCase());
            setXLSXColor(style, "setBottomBorderColor", xssfBorderColor);
            setXLSXColor(style, "setTopBorderColor", xssfBorderColor);
            setXLSXColor(style, "setRightBorderColor", xssfBorderColor);
            setXLSXColor(style, "setLeftBorderColor", xssfBorderColor);
         }
      }
      
      // Sides are found by substring, so a value such as "left,top" or "TopBottom" sets each named
      // side.
      String border = (String) cssClass.get("border");
      if (border != null) {
         border = border.toUpperCase();
         String bs = (String) cssClass.get("border-style");
         short borderStyle = CellStyle.BORDER_THIN;
         if (!StringUtils.isBlank(bs)) {
            try {
               bs = "BORDER_" + bs.toUpperCase();
               // The style name is turned into a CellStyle constant by reflection: "dashed" reads
               // BORDER_DASHED. An unknown name throws, is ignored, and leaves the thin border.
               borderStyle = CellStyle.class.getField(bs).getShort(CellStyle.class);
            } catch (Exception e) {}
         }
         if (border.indexOf("LEFT") != -1) {
            style.setBorderLeft(borderStyle);
         }
         if (border.indexOf("RIGHT") != -1) {
            style.setBorderRight(borderStyle);
         }
         if (border.indexOf("TOP") != -1) {
            style.setBorderTop(borderStyle);
         }
         if (border.indexOf("BOTTOM") != -1) {
            style.setBorderBottom(borderStyle);
         }
      }
      
      // Only the exact lowercase string "true" turns wrapping on; nothing here turns it off.
      String wrapText = (String) cssClass.get("wrapText");
      if ("true".equals(wrapText)) {
         style.setWrapText(true);
      }
   }
   
   /**
    * Looks up the named setter taking an XSSFColor on the object's runtime class; if the lookup or
    * call fails, the object is left unchanged.
    */
   private void setXLSXColor(Object obj, String method, Object xssfColor) {
      try {
         Method m = obj.getClass().getMethod(method, Class.forName("org.apache.poi.xssf.usermodel.XSSFColor"));
         m.invoke(obj, xssfColor);
      } catch (Exception e) {}
   }
   
   public CellStyle getStyle(Object key) {
      return (CellStyle) styleCache.get(key);
   }

   /**
    * Reads the letters as a base-26 number with A=1 and returns it zero-based.
    * Character.getNumericValue gives 10 for 'A', hence the -9. For "AB": B gives 2, A gives 1*26,
    * so 28 - 1 = 27.
    */
   public static int convertColStringToNum(String colString) {
      colString = colString.trim().toUpperCase();
      int retval = 0;
      int pos = 0;
      for (int i = colString.length() - 1; i > -1; i--) {
         char thechar = colString.charAt(i);
         if (pos == 0) {
            retval = retval + (Character.getNumericValue(thechar) - 9);
         } else {
            retval = retval + ((Character.getNumericValue(thechar) - 9) * (int) Math.pow(26, pos));
         }
         pos++;
      }
      return retval - 1;
   }

   /**
    * Converts the cell to the requested type name. Date types come from getDateCellValue; "string"
    * turns dates and numbers into text; "integer" truncates, so 2.9 gives 2; "boolean" is true for
    * any non-zero number. Other numeric requests, including a date type other than the three
    * below, give a Double.
    */
   public Object getCellValue(Cell cell, String type) {
      if (cell == null) {
         return null;
      }
      
      // Formula cells are evaluated in place and restored to the original formula afterwards.
      int cellType = cell.getCellType();
      boolean hasToRevertCellForFormula = cellType == Cell.CELL_TYPE_FORMULA;
      String originalFormula = null;
      try {
         // handle cached formula case
         if (hasToRevertCellForFormula) {
            originalFormula = cell.getCellFormula();
            // Clearing the cache makes the result reflect the current values of referenced cells,
            // not a result cached from an earlier evaluation.
            evaluator.clearAllCachedResultValues();
            // evaluateInCell replaces the formula with its result, which is why the finally block
            // must restore the formula text and type.
            evaluator.evaluateInCell(cell);
            cellType = cell.getCellType();
         }
         switch (cellType) {
            case Cell.CELL_TYPE_NUMERIC: {
               double dval = cell.getNumericCellValue();
               if (LocalizationHelper.isDateTimeType(type)) {
                  Date date = cell.getDateCellValue();
                  if (date == null) {
                     return null;
                  }
                  long time = date.getTime();
                  if (type.equals("date"))
                     return new java.sql.Date(time);
                  if (type.equals("time"))
                     return new Time(time);
                  if (type.equals("timestamp"))
                     return new Timestamp(time);
               } else if ("string".equals(type)) {
                  if (DateUtil.isCellDateFormatted(cell)) {
                     long time = DateUtil.getJavaDate(dval).getTime();
                     Timestamp timestamp = new Timestamp(time);
                     // A timestamp at midnight is returned as only its date part, and one on the
                     // epoch day as only its time part.
                     if (timestamp.toString().endsWith(" 00:00:00.0")) {
                        return (new java.sql.Date(timestamp.getTime())).toString();
                     }
                     if (timestamp.toString().startsWith("1970-01-01 ")) {
                        return (new Time(timestamp.getTime())).toString();
                     }
                     return timestamp.toString();
                  }
                  // US symbols keep the decimal point regardless of the default locale; up to six
                  // decimals are kept, so 3.0 gives "3" and 1.23456789 gives "1.234568".
                  return new DecimalFormat("#.######", new DecimalFormatSymbols(Locale.US)).format(dval);
               }
               if (type.equals("integer")) {
                  return new Integer((int) dval);
               }
               if (type.equals("boolean")) {
                  return dval != 0d;
               }
               return new Double(dval);
            }
            case Cell.CELL_TYPE_FORMULA:
               return null;
            case Cell.CELL_TYPE_BOOLEAN: {
               boolean bval = cell.getBooleanCellValue();
               if ("string".equals(type)) {
                  return Boolean.toString(bval);
               }
               return bval;
            }
            case Cell.CELL_TYPE_ERROR:
               return null;
            default: {
               String val = cell.getRichStringCellValue().getString();
               // A failure to build the blob gives null rather than an exception.
               if (type.equalsIgnoreCase("blob")) {
                  try {
                     return Blobs.of(val, rtx);
                  } catch (RTXException e) {
                     return null;
                  }
               }
               return val;
            }
         }
      } finally {
         if (hasToRevertCellForFormula) {
            cell.setCellFormula(originalFormula);
            cell.setCellType(Cell.CELL_TYPE_FORMULA);
         }
      }
   }


   /**
    * Infers the Java type from the cell itself: date-formatted numbers through getDateValue, other
    * numbers through getNumericValue, booleans as Boolean, text trimmed.
    */
   public Object getCellValue(Cell cell) {
      if (cell == null) {
         return null;
      }
      
      // Formula cells are evaluated in place and restored to the original formula afterwards.
      int cellType = cell.getCellType();
      boolean hasToRevertCellForFormula = cellType == Cell.CELL_TYPE_FORMULA;
      String originalFormula = null;
      try {
         // handle cached formula case
         if (hasToRevertCellForFormula) {
            originalFormula = cell.getCellFormula();
            evaluator.clearAllCachedResultValues();
            evaluator.evaluateInCell(cell);
            cellType = cell.getCellType();
         }

         switch (cellType) {
            case Cell.CELL_TYPE_NUMERIC:
               if (DateUtil.isCellDateFormatted(cell)) {
                  return getDateValue(cell);
               }
               return getNumericValue(cell);
            case Cell.CELL_TYPE_FORMULA:
               return null;
            case Cell.CELL_TYPE_BOOLEAN:
               return cell.getBooleanCellValue();
            case Cell.CELL_TYPE_ERROR:
               return null;
            default:
               RichTextString value = cell.getRichStringCellValue();
               return value != null ? value.getString().trim() : "";
         }
      } finally {
         if (hasToRevertCellForFormula) {
            cell.setCellFormula(originalFormula);
            cell.setCellType(Cell.CELL_TYPE_FORMULA);
         }
      }
   }
   
   /**
    * Chooses the SQL type from letters in the upper-cased format: "yyyy-mm-dd hh:mm" has D and H
    * and gives Timestamp, "dd.mm.yyyy" gives Date, "h:mm" gives Time, and a format with neither
    * letter also gives Timestamp.
    */
   private static Object getDateValue(Cell cell) {
      Date date = cell.getDateCellValue();
      if (date == null) {
         return null;
      }
      long time = date.getTime();
      String dataFormatString = cell.getCellStyle().getDataFormatString().toUpperCase();
      boolean containsD = StringUtils.contains(dataFormatString, "D");
      boolean containsH = StringUtils.contains(dataFormatString, "H");
      if (containsD && containsH) {
         return new Timestamp(time);
      } else if (containsD) {
         return new java.sql.Date(time);
      } else if (containsH) {
         return new Time(time);
      }
      return new Timestamp(time);
   }
   
   /**
    * A format with no "." other than General gives a truncated Integer: 4.7 under "0" gives 4.
    * Under General a whole value gives Integer, so 5.0 gives 5, while 5.5 and 1.0E10 stay Double
    * because their strings do not end in ".0".
    */
   private static Object getNumericValue(Cell cell) {
      String format = cell.getCellStyle().getDataFormatString();
      if (format != null && format.indexOf(".") == -1 && !format.equalsIgnoreCase("GENERAL")) {
         return new Integer((int) cell.getNumericCellValue());
      }
      Double d = new Double(cell.getNumericCellValue());
      if (format.equalsIgnoreCase("GENERAL") && d.toString().endsWith(".0")) {
         return new Integer((int) d.doubleValue());
      }
      return d;
   }

   /**
    * Tries int, double, timestamp "yyyy-mm-dd hh:mm:ss", time "hh:mm:ss", date "yyyy-mm-dd", then
    * true or false, and otherwise stores rich text. The order matters: "42" is stored as a number
    * before the date parsers run. Blank text leaves the cell untouched, and the cell's style is
    * never changed here.
    */
   public void setCellValue(Cell cell, String value) {
      if (StringUtils.isBlank(value)) {
         return;
      }
      try {
         cell.setCellValue(Integer.parseInt(value));
      } catch (Exception nfe) {
         try {
            cell.setCellValue(Double.parseDouble(value));
         } catch (Exception nfe2) {
            try {
               cell.setCellValue(Timestamp.valueOf(value));
            } catch (Exception iae) {
               try {
                  cell.setCellValue(Time.valueOf(value));
               } catch (Exception iae2) {
                  try {
                     cell.setCellValue(java.sql.Date.valueOf(value));
                  } catch (Exception iae3) {
                     if ("true".equalsIgnoreCase(value)) {
                        cell.setCellValue(true);
                     } else if ("false".equalsIgnoreCase(value)) {
                        cell.setCellValue(false);
                     } else {
                        cell.setCellValue(wb.getCreationHelper().createRichTextString(value));
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Every sheet made here is set to A4 paper.
    */
   public Sheet createSheet(String str) {
      Sheet sheet = wb.createSheet(str);
      PrintSetup printSetup = sheet.getPrintSetup();
      printSetup.setPaperSize(PrintSetup.A4_PAPERSIZE);
      return sheet;
   }
   
   /**
    * Returns the existing row or creates it, so callers can write to any row index without
    * checking first.
    */
   public static Row getRow(Sheet sheet, int y) {
      Row row = sheet.getRow(y);
      if (row == null) {
         row = sheet.createRow(y);
      }
      return row;
   }

   public static Cell getCell(Row row, int x) {
      Cell cell = row.getCell(x);
      if (cell == null) {
         cell = row.createCell(x);
      }
      return cell;
   }
   
   public static Cell getCell(Sheet sheet, int y, int x) {
      return getCell(getRow(sheet, y), x);
   }
   
   /**
    * Letters build the column and all other characters the row, so "B3" gives column 1 and row 2
    * (zero-based). Missing rows and cells are created; a blank reference gives null.
    */
   public static  Cell getCell(Sheet sheet, String cellRef) {
      if (StringUtils.isBlank(cellRef)) {
         return null;
      }
      cellRef = cellRef.toUpperCase();
      String colStr = "";
      String rowStr = "";
      int i = 0;
      while (i < cellRef.length()) {
         char c = cellRef.charAt(i);
         if (Character.isLetter(c)) {
            colStr += c;
         } else {
            rowStr += c;
         }
         i++;
      }
      int x = convertColStringToNum(colStr);
      int y = NumberUtils.toInt(rowStr) - 1;
      return getCell(sheet, y, x);
   }
   
   /**
    * Uses the workbook's creation helper so the text object matches the workbook type.
    */
   public RichTextString createRichTextString(String str) {
      return wb.getCreationHelper().createRichTextString(str);
   }
   
   public ClientAnchor createClientAnchor() {
      return wb.getCreationHelper().createClientAnchor();
   }
}
