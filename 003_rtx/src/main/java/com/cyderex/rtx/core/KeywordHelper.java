/*
 * Derives keyword lists and splits request paths using settings read from a dom4j element and
 * lookups in a ModelService. The constructor reads every flag once, and the other methods only
 * read them afterwards. getNavigationKeywords turns ancestor ids into area and site-view names,
 * then appends the element name. normalize turns runs of non-word characters into the separator
 * and drops empty pieces. DataKeyword yields either a fixed value or a bean property of a unit
 * taken from a page context, filling each "[]" with a position index.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class KeywordHelper {

  private ModelService modelService;

  private String keywordSeparator;

  private boolean includeSiteViewKeywords;

  private boolean includeAreaKeywords;

  private boolean firstLevelAreaKeywordsOnly;

  private boolean includePageKeywords;

  public KeywordHelper(Element keywords, ModelService modelService) throws RTXException {
    this.modelService = modelService;
    // An absent or empty keywordSeparator attribute falls back to "-".
    this.keywordSeparator = StringUtils.defaultIfEmpty(
      keywords.attributeValue("keywordSeparator", ""), "-");
    this.includeSiteViewKeywords = "true".equals(keywords
      .attributeValue("includeSiteViewKeywords"));
    this.includeAreaKeywords = "true".equals(keywords.attributeValue("includeAreaKeywords"));
    // The first-level restriction only applies when area keywords are enabled.
    this.firstLevelAreaKeywordsOnly = includeAreaKeywords
      && "true".equals(keywords.attributeValue("firstLevelAreaKeywords"));

    this.includePageKeywords = "true".equals(keywords.attributeValue("includePageKeywords"));
  }

  public String getKeywordSeparator() {
    return keywordSeparator;
  }

  public String extractDataKeywords(String path) {
    return splitPath(path, true);
  }

  public String extractRequestPath(String path) {
    return splitPath(path, false);
  }

  /**
   * Only text after the last comma is used, and the split is at the last separator. With "-",
   * "a,/foo-bar-/page" gives data keywords "foo-bar" and request path "page". With no separator
   * present, the data keywords are "" and the request path is the whole remainder.
   */
  private String splitPath(String path, boolean returnDataKeywords) {
    int sepIndex = path.lastIndexOf(",");
    if (sepIndex != -1) {
      path = path.substring(sepIndex + 1);
    }

    sepIndex = path.lastIndexOf(getKeywordSeparator());
    String result = null;
    if (sepIndex != -1) {
      result = returnDataKeywords ? path.substring(0, sepIndex) : path.substring(sepIndex
        + getKeywordSeparator().length());
    } else {
      result = returnDataKeywords ? "" : path;
    }

    // Strips a single leading slash only.
    if (result != null && result.startsWith("/")) {
      result = result.substring(1);
    }
    return result;
  }

  /**
   * Keywords follow the order of navigationAncestorIds, and the element name, when enabled, comes
   * last. Ids that are neither an area nor a site view add nothing.
   */
  public String[] getNavigationKeywords(String elemName, List navigationAncestorIds) {
    List keywords = new ArrayList();
    for (Iterator i = navigationAncestorIds.iterator(); i.hasNext();) {
      String ancestorId = (String) i.next();
      if (modelService.isArea(ancestorId)) {
        if (includeAreaKeywords
          && (!firstLevelAreaKeywordsOnly || "true".equals(modelService.getAreaProperty(
            ancestorId, "topLevel")))) {
          keywords.add(modelService.getAreaProperty(ancestorId, "name"));
        }

      } else if (modelService.isSiteView(ancestorId) && includeSiteViewKeywords) {
        keywords.add(modelService.getSiteViewProperty(ancestorId, "name"));
      }
    }

    if (includePageKeywords) {
      keywords.add(elemName);
    }
    return (String[]) keywords.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
  }

  private static final Pattern NORMALIZE_PATTERN = Pattern.compile("\\W+");

  /**
   * Overwrites entries of the given array. With "-", {"Foo Bar", " ", "x"} becomes "Foo-Bar", "",
   * "x".
   */
  public String[] normalize(String[] keywords) {
    if (ArrayUtils.isEmpty(keywords)) {
      return ArrayUtils.EMPTY_STRING_ARRAY;
    }
    for (int i = 0; i < keywords.length; i++) {
      if (StringUtils.isBlank(keywords[i])) {
        keywords[i] = "";
      } else {
        keywords[i] = NORMALIZE_PATTERN.matcher(keywords[i]).replaceAll(keywordSeparator);
      }
    }
    // Joining and re-splitting breaks any keyword that now holds separators into several, so the
    // example yields {"Foo", "Bar", "x"} once blanks are dropped.
    keywords = StringUtils.splitByWholeSeparator(StringUtils.join(keywords, keywordSeparator),
      keywordSeparator);
    List newKeywords = new ArrayList(keywords.length);
    for (int i = 0; i < keywords.length; i++) {
      if (!StringUtils.isBlank(keywords[i])) {
        newKeywords.add(keywords[i]);
      }
    }

    return (String[]) newKeywords.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
  }

  /**
   * A keyword source that is either a literal value or a property path on a unit bean.
   */
  public static final class DataKeyword {

    private String value;

    private String sourceUnit;

    private String sourceParam;

    private String originalSourceParam;

    private int squareBracketCount;

    /**
     * A non-blank value makes the keyword fixed, and the source fields stay unset.
     * squareBracketCount comes from the transformed parameter name.
     */
    private DataKeyword(Element keywordParameter, ModelService modelService) {
      this.value = keywordParameter.attributeValue("value", "");
      if (!StringUtils.isBlank(value)) {
        return;
      }
      this.sourceUnit = keywordParameter.attributeValue("sourceUnit", "");
      this.originalSourceParam = keywordParameter.attributeValue("sourceParam", "");
      this.sourceParam = modelService.getTransformedParameterName(originalSourceParam);
      this.squareBracketCount = StringUtils.countMatches(sourceParam, "[]");
    }

    /**
     * Returns null when the unit is missing from pageContext or when there are fewer position
     * indices than "[]" placeholders. It tries the transformed name, then the original one. If
     * both lookups throw, it falls through and returns the blank value.
     */
    public String getValue(Map pageContext, String[] positionIndices) {
      if (StringUtils.isBlank(value)) {
        Object unitBean = pageContext.get(sourceUnit);
        if (unitBean == null) {
          return null;
        }
        if (this.squareBracketCount > 0
          && (positionIndices == null || positionIndices.length < this.squareBracketCount)) {
          return null;
        }

        try {
          return getBeanProperty(sourceParam, positionIndices, unitBean);
        } catch (Throwable e) {
          if (originalSourceParam != null) {
            try {
              return getBeanProperty(originalSourceParam, positionIndices, unitBean);
            } catch (Throwable e1) {
              // ignores
            }
          }
        }
      }

      return value;
    }

    /**
     * Fills each "[]" in order. With {"2","0"}, "rows[].items[].id" becomes "rows[2].items[0].id".
     * A failed lookup throws, so that getValue can try the original name.
     */
    private String getBeanProperty(String propName, String[] positionIndices, Object unitBean)
        throws Throwable {

      for (int i = 0; i < squareBracketCount; i++) {
        propName = StringUtils.replaceOnce(propName, "[]", new StringBuffer().append('[')
          .append(positionIndices[i]).append(']').toString());
      }

      return BeanHelper.asString(LinkPropagation.getBeanProperty(unitBean, propName.toString()));
    }

  }

  /**
   * The DataKeyword constructor is private, so keywords are created through this factory.
   */
  public static DataKeyword createDataKeyword(Element elem, ModelService modelService) {
    return new DataKeyword(elem, modelService);
  }
}
