/*
 * Describes the automatic link of one page, where source, target and source page are all that
 * page's identifier. The constructor reads the page service, its decorator adapter and the
 * descriptor once, filling two unmodifiable sets of preserved parameter names, split by whether
 * their PreservedContextParams group has selectiveRefresh set to 'true'. At navigation time
 * computeParameterBindings picks one of those sets and copies the matching values found in the
 * request context. The propagation hooks do nothing, and several query methods return empty
 * collections or constant flags.
 */
package com.cyderex.rtx.links;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.core.DecoratorService;
import com.cyderex.rtx.page.PageService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * A {@link LinkInfo} for AutoLinks.
 */
public class AutoLinkInfo implements LinkInfo {

  private String pageId;
  private boolean secure;
  /**
   * Copied from the decorator service once in the constructor, so later calls return this stored
   * value.
   */
  private boolean linkIdRequiredByTarget;
  private Set<String> targetParams;
  private Set<String> preservedTargetParamsFull;
  private Set<String> preservedTargetParamsSelective;

  /**
   * Constructor
   *
   * @param descr the ServiceDeclaration element
   * @param pageService the PageService for the Page of this AutoLink
   * @throws RTXException if an error occurs
   */
  public AutoLinkInfo(Element descr, PageService pageService)
      throws RTXException {
    RTXManager rtx = pageService.getManager();
    DecoratorService decoratorService = pageService
        .getAdapter(DecoratorService.class);

    pageId = pageService.getId();
    secure = pageService.isSecure();
    linkIdRequiredByTarget = decoratorService.isLinkIdRequired();
    // Copied into a new set and then wrapped, so callers of getTargetParameterNames cannot modify
    // it.
    targetParams = new HashSet<String>(decoratorService
        .getContainerParameterNames());
    targetParams = Collections.unmodifiableSet(targetParams);
    preservedTargetParamsFull = new HashSet<String>();
    // Any group whose selectiveRefresh attribute is missing or has a value other than 'true'
    // counts as a full refresh group.
    List<?> elems = descr
        .selectNodes("PreservedContextParams[not(@selectiveRefresh = 'true')]/PreservedContextParam");
    for (Iterator<?> iter = elems.iterator(); iter.hasNext();) {
      String name = ((Element) iter.next()).getTextTrim();
      // Names from PreservedContextParam elements are trimmed and passed through the application's
      // string cache before being stored.
      preservedTargetParamsFull.add(rtx.getApplication().getStringCache()
          .getInternedString(name));
    }

    // valueOf yields the text of the first matching Params element, or an empty string when none
    // matches. That gives an empty array, so the loop simply does not run. For example, "a| b ||c"
    // splits into "a", " b ", "c", because StringUtils.split drops empty tokens.
    String[] tokens = StringUtils.split(descr
        .valueOf("PreservedContextParams[not(@selectiveRefresh = 'true')]/Params"),
        "|");
    for (int i = 0; i < tokens.length; ++i) {
      // Trimming turns " b " into "b". A token of only spaces becomes an empty name and is still
      // added. The set ignores names that also appear as PreservedContextParam elements.
      String name = tokens[i].trim();
      preservedTargetParamsFull.add(rtx.getApplication().getStringCache()
          .getInternedString(name));
    }
    preservedTargetParamsFull = Collections
        .unmodifiableSet(preservedTargetParamsFull);

    // Built the same way as the full refresh set, but only from groups whose selectiveRefresh is
    // 'true'.
    preservedTargetParamsSelective = new HashSet<String>();
    List<?> selectiveElems = descr
        .selectNodes("PreservedContextParams[@selectiveRefresh = 'true']/PreservedContextParam");
    for (Iterator<?> iter = selectiveElems.iterator(); iter.hasNext();) {
      String name = ((Element) iter.next()).getTextTrim();
      preservedTargetParamsSelective.add(rtx.getApplication().getStringCache()
          .getInternedString(name));
    }

    String[] selectiveTokens = StringUtils.split(descr
        .valueOf("PreservedContextParams[@selectiveRefresh = 'true']/Params"),
        "|");
    for (int i = 0; i < selectiveTokens.length; ++i) {
      String name = selectiveTokens[i].trim();
      preservedTargetParamsSelective.add(rtx.getApplication().getStringCache()
          .getInternedString(name));
    }
    preservedTargetParamsSelective = Collections
        .unmodifiableSet(preservedTargetParamsSelective);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getId() {
    // With a pageId of "home" this gives "home.auto-link". AutoLinkService strips that suffix back
    // off to find the page.
    return pageId + AutoLinkService.RTX_KEY_SUFFIX;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isSecure() {
    return secure;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isLandmarkLink() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTargetId() {
    return pageId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSourceId() {
    return pageId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSourcePage() {
    return pageId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean navigates() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isCompanion() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> getReachableProtectedAlternativePages() {
    return Collections.emptyList();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isLinkIdRequiredByTarget() {
    return linkIdRequiredByTarget;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isStartPageIdRequiredByTarget() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<String> getTargetParameterNames() {
    return targetParams;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<String> getPropagatedTargetParameterNames() {
    return Collections.emptySet();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<String> getPreservedTargetParameterNames(
      boolean selectiveRefresh) {
    // Both sets are fixed at construction, so repeated calls return the same unmodifiable
    // instance.
    return selectiveRefresh ? preservedTargetParamsSelective
        : preservedTargetParamsFull;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<String> getUselessPreservedParameterNames(String pageId,
      boolean selectiveRefresh, NavigationContext context) {
    return Collections.emptySet();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isTargetAccessible() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, Object> computeParameterBindings(
      String[] positionIndices, boolean selectiveRefresh,
      NavigationContext context) {

    // positionIndices is not used here; the bindings depend only on the preserved names and the
    // current request values.
    ScopedContext requestContext = context.getRequestContext();
    Map<String, Object> params = new HashMap<String, Object>();
    for (String targetParam : getPreservedTargetParameterNames(
        selectiveRefresh)) {
      Object value = requestContext.get(targetParam);
      // A name with no value in the request context gets no key at all. With preserved names {a,
      // b} and only a set to 5, the result is {a=5}.
      if (value != null) {
        params.put(targetParam, value);
      }
    }
    return params;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, Object> computeFormParameters(FormBean formBean,
      NavigationContext context) {
    return Collections.emptyMap();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void postPropagateParameters(NavigationContext context) {
    // do nothing
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void propagatePageParameters(NavigationContext context) {
    // do nothing
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void propagateOperationParameters(Object resultBean,
      NavigationContext context) {
    // do nothing
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean createNewMultiSession() {
    return false;
  }

}
