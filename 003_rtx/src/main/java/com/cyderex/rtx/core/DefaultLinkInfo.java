/*
 * Holds the fixed description of one link, read from its descriptor element in the constructor,
 * and uses it to compute the parameters that following the link carries. Construction reads flags,
 * target and source ids, and protected alternative pages. It also reads the target's container
 * parameter names, two sets of preserved parameter names (full versus selective refresh), and
 * context propagations grouped by target parameter; every collection is then made unmodifiable.
 * The compute methods and propagateOperationParameters walk the target parameter names and either
 * copy preserved values or run that parameter's propagations. postPropagateParameters and
 * propagatePageParameters run every propagation, and each propagate method brackets its work with
 * start and finish calls to the active debug adapter.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormBean;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXParameterService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.debug.WebDebugAdapter;

import java.util.ArrayList;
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
 * A default implementation of the {@link RTXLinkInfo} interface.
 */
public class DefaultLinkInfo implements RTXLinkInfo {

    private String id;
    private boolean secure;
    private boolean landmark;
    private String targetId;
    private String sourceId;
    private String sourcePage;
    private boolean navigates;
    private boolean companion;
    private boolean startsTransaction;
    private boolean endsTransaction;
    private boolean startPageIdRequiredByTarget;
    /**
     * Trimmed text of the ReachableAlternativePage elements marked protected="true", in document
     * order.
     */
    private List reachableProtectedAlternativePages;
    private boolean linkIdRequiredByTarget;
    /**
     * Names from the target parameter service; the compute methods and
     * propagateOperationParameters only look at parameters in this set.
     */
    private Set targetParams;
    /**
     * Every targetParam that has a propagation, plus targetParam + ".prev" for each propagation
     * marked save="true".
     */
    private Set propagatedTargetParams;
    private Set preservedTargetParamsFull;
    private Set preservedTargetParamsSelective;
    /**
     * Maps each target parameter name to its propagations in document order; propagations without
     * a targetParam attribute are stored under "".
     */
    private Map paramLinkPropagations;
    /**
     * Every propagation in document order regardless of target parameter, used where all
     * propagations must run.
     */
    private List allLinkPropagations;
    private boolean createNewMultiSession;
    
    /**
     * Constructs a new default link info object.
     * 
     * @param descr
     *            the link descriptor element
     * @param targetParameterService
     *            the target parameter service
     * @param service
     *            the service for context
     * @throws RTXException
     *             if anything goes wrong
     */
    public DefaultLinkInfo(Element descr, RTXParameterService targetParameterService, RTXService service) throws RTXException {
        RTXManager rtx = service.getManager();
        // The id comes from the owning service, not from the descriptor.
        id = service.getId();
        
        // Each boolean flag is true only when the element text is exactly "true"; any other text
        // or a missing element gives false.
        secure = "true".equals(DescriptorHelper.getChildValue(descr, "Secure", true, service));
        landmark = "true".equals(DescriptorHelper.getChildValue(descr, "Landmark", false, service));
        navigates = "true".equals(DescriptorHelper.getChildValue(descr, "Navigates", false, service));
        companion = "true".equals(DescriptorHelper.getChildValue(descr, "Companion", false, service));
        startsTransaction = "true".equals(DescriptorHelper.getChildValue(descr, "StartsTransaction", true, service));
        endsTransaction = "true".equals(DescriptorHelper.getChildValue(descr, "EndsTransaction", true, service));
        targetId = DescriptorHelper.getChildValue(descr, "Target", true, service);
        sourceId = DescriptorHelper.getChildValue(descr, "Source", false, service);
        sourcePage = DescriptorHelper.getChildValue(descr, "SourcePage", false, service);
        
        reachableProtectedAlternativePages = new ArrayList();
        // The XPath predicate keeps only pages marked protected, so unprotected alternatives are
        // never listed.
        for (Iterator iter = descr.selectNodes("ReachableAlternativePages/ReachableAlternativePage[@protected = 'true']").iterator(); iter.hasNext();) {
            Element elem = (Element)iter.next();
            reachableProtectedAlternativePages.add(elem.getTextTrim());
        }
        reachableProtectedAlternativePages = Collections.unmodifiableList(reachableProtectedAlternativePages);
        
        linkIdRequiredByTarget = targetParameterService.isLinkIdRequired();
        // Unlike the other flags, this one defaults to true; only an explicit "false" turns it
        // off.
        startPageIdRequiredByTarget = !"false".equals(DescriptorHelper.getChildValue(descr, "StartPageIdRequiredByTarget", false, service));
        // Copied into a new set before wrapping, so later changes to the service's collection are
        // not seen here.
        targetParams = new HashSet(targetParameterService.getContainerParameterNames());
        targetParams = Collections.unmodifiableSet(targetParams);
        preservedTargetParamsFull = new HashSet();
        // for each param insert interned string
        List fullPreservedElems = descr.selectNodes("PreservedContextParams[not(@selectiveRefresh = 'true')]/PreservedContextParam");
        for (Iterator iter = fullPreservedElems.iterator(); iter.hasNext();) {
            Element elem = (Element)iter.next();
            String name = elem.getTextTrim();
            // Names are stored as the application's interned strings, so equal names share one
            // instance from the string cache.
            preservedTargetParamsFull.add(rtx.getApplication().getStringCache().getInternedString(name));
        }
        // for the tokens from "|" separated block insert interned strings
        String[] fullParamTokens = StringUtils.split(descr.valueOf("PreservedContextParams[not(@selectiveRefresh = 'true')]/Params"), "|");
        for (int i = 0; i < fullParamTokens.length; i++) {
            String name = fullParamTokens[i].trim();
            preservedTargetParamsFull.add(rtx.getApplication().getStringCache().getInternedString(name));
        }
        preservedTargetParamsFull = Collections.unmodifiableSet(preservedTargetParamsFull);
        preservedTargetParamsSelective = new HashSet();
        // for each param insert interned string
        List selectivePreservedElems = descr.selectNodes("PreservedContextParams[@selectiveRefresh = 'true']/PreservedContextParam");
        for (Iterator iter = selectivePreservedElems.iterator(); iter.hasNext();) {
            Element elem = (Element)iter.next();
            String name = elem.getTextTrim();
            preservedTargetParamsSelective.add(rtx.getApplication().getStringCache().getInternedString(name));
        }
        // for the tokens from "|" separated block insert interned strings
        String[] selectiveParamTokens = StringUtils.split(descr.valueOf("PreservedContextParams[@selectiveRefresh = 'true']/Params"), "|");
        for (int i = 0; i < selectiveParamTokens.length; i++) {
            String name = selectiveParamTokens[i].trim();
            preservedTargetParamsSelective.add(rtx.getApplication().getStringCache().getInternedString(name));
        }
        preservedTargetParamsSelective = Collections.unmodifiableSet(preservedTargetParamsSelective);
        
        paramLinkPropagations = new HashMap();
        allLinkPropagations = new ArrayList();
        propagatedTargetParams = new HashSet();
        for (Iterator iter = descr.selectNodes("ContextPropagations/ContextPropagation").iterator(); iter.hasNext();) {
            Element elem = (Element)iter.next();
            
            // A missing targetParam attribute yields "", so such propagations are grouped under ""
            // and "" is recorded as a propagated name.
            String targetParam = elem.attributeValue("targetParam", "");
            List propagations = (List)paramLinkPropagations.get(targetParam);
            if (propagations == null) {
                // The list for a parameter is created on first use; for example, two propagations
                // with targetParam="x", one with save="true", give x mapped to both in order and
                // propagated names {x, x.prev}.
                paramLinkPropagations.put(targetParam, propagations = new ArrayList());
            }
            LinkPropagation propagation = LinkPropagation.create(elem, service);
            propagations.add(propagation);
            allLinkPropagations.add(propagation);
            propagatedTargetParams.add(targetParam);
            if ("true".equals(elem.attributeValue("save"))) {
                propagatedTargetParams.add(targetParam + ".prev");
            }
        }
        
        for (Iterator iter = paramLinkPropagations.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            // Each list is replaced with an unmodifiable view before the map itself is wrapped;
            // setValue is allowed during iteration because it does not change the map's structure.
            entry.setValue(Collections.unmodifiableList((List)entry.getValue()));
        }
        paramLinkPropagations = Collections.unmodifiableMap(paramLinkPropagations);
        allLinkPropagations = Collections.unmodifiableList(allLinkPropagations);
        propagatedTargetParams = Collections.unmodifiableSet(propagatedTargetParams);
        createNewMultiSession = "true".equals(DescriptorHelper.getChildValue(descr, "NewMultiSession", false, service));
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#getId()
     */
    public String getId() {
        return id;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#isSecure()
     */
    public boolean isSecure() {
        return secure;
    }
    
    public boolean isLandmarkLink() {
        return landmark;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#getTargetId()
     */
    public String getTargetId() {
        return targetId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#getSourceId()
     */
    public String getSourceId() {
        return this.sourceId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#getSourcePage()
     */
    public String getSourcePage() {
        return this.sourcePage;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#navigates()
     */
    public boolean navigates() {
        return navigates;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#isCompanion()
     */
    public boolean isCompanion() {
        return companion;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#startsTransaction()
     */
    public boolean startsTransaction() {
        return startsTransaction;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#endsTransaction()
     */
    public boolean endsTransaction() {
        return endsTransaction;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#getReachableProtectedAlternativePages()
     */
    public List getReachableProtectedAlternativePages() {
        return reachableProtectedAlternativePages;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#isLinkIdRequiredByTarget()
     */
    public boolean isLinkIdRequiredByTarget() {
        return linkIdRequiredByTarget;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#isStartPageIdRequiredByTarget()
     */
    public boolean isStartPageIdRequiredByTarget() {
        return startPageIdRequiredByTarget;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#getTargetParameterNames()
     */
    public Set getTargetParameterNames() {
        return this.targetParams;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#getPreservedTargetParameterNames(boolean)
     */
    public Set getPreservedTargetParameterNames(boolean selectiveRefresh) {
        // Picks the set built from the PreservedContextParams blocks whose selectiveRefresh
        // attribute matches the requested refresh mode.
        return selectiveRefresh ? this.preservedTargetParamsSelective : this.preservedTargetParamsFull;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#getPropagatedTargetParameterNames()
     */
    public Set getPropagatedTargetParameterNames() {
        return propagatedTargetParams;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#getUselessPreservedParameterNames(java.lang.String,
     *      boolean, java.util.Map)
     */
    public Set getUselessPreservedParameterNames(String pageId, boolean selectiveRefresh, Map pageContext) {
        // default implementation does not compute useless preserved parameters
        return Collections.EMPTY_SET;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#isTargetAccessible()
     */
    public boolean isTargetAccessible() {
        // Always true in this class.
        return true;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#computeLinkParameters(java.util.Map,
     *      java.util.Map, java.lang.String[], boolean)
     */
    public Map computeLinkParameters(Map pageContext, Map sessionContext, String[] positionIndices, boolean selectiveRefresh) {
        // For each target parameter: if it has no propagations, its page-context value is copied
        // only when the name is preserved and the value is non-null; otherwise each propagation
        // writes into params. For example, with targets {a, b}, preserved {a}, a=1 in the page and
        // a propagation on b, the result holds a=1 plus whatever b's propagation adds.
        Map params = new HashMap();
        Set preservedParamNames = getPreservedTargetParameterNames(selectiveRefresh);
        for (Iterator iter = getTargetParameterNames().iterator(); iter.hasNext();) {
            String targetParam = (String)iter.next();
            // Propagations stored under a name that is not a target parameter, such as "", are
            // never reached by this loop.
            List linkPropagations = (List)paramLinkPropagations.get(targetParam);
            if (linkPropagations == null || linkPropagations.isEmpty()) {
                if (preservedParamNames.contains(targetParam)) {
                    Object value = pageContext.get(targetParam);
                    if (value != null) {
                        params.put(targetParam, value);
                    }
                }
            } else {
                for (Iterator lpIter = linkPropagations.iterator(); lpIter.hasNext();) {
                    LinkPropagation propagation = (LinkPropagation)lpIter.next();
                    propagation.propagate(pageContext, params, positionIndices);
                }
            }
        }
        return params;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#computeFormParameters(com.cyderex.rtx.RTXFormBean)
     */
    public Map computeFormParameters(RTXFormBean formBean) {
        // Unlike computeLinkParameters, preserved page values are not copied here; only
        // propagations contribute, through propagateForm.
        Map params = new HashMap();
        for (Iterator iter = getTargetParameterNames().iterator(); iter.hasNext();) {
            String targetParam = (String)iter.next();
            List linkPropagations = (List)paramLinkPropagations.get(targetParam);
            if (linkPropagations == null || linkPropagations.isEmpty()) {
                // do nothing
            } else {
                for (Iterator lpIter = linkPropagations.iterator(); lpIter.hasNext();) {
                    LinkPropagation propagation = (LinkPropagation)lpIter.next();
                    propagation.propagateForm(formBean, params);
                }
            }
        }
        return params;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#postPropagateParameters(java.util.Map,
     *      java.util.Map)
     */
    public void postPropagateParameters(Map localContext, Map sessionContext) {
        // The finally block guarantees finishedLink follows startedLink even when a propagation
        // throws.
        WebDebugAdapter debugAdapter = WebDebugAdapter.getActiveInstance();
        debugAdapter.startedLink(getId(), localContext, sessionContext);
        try {
            // Runs every propagation in document order, including any whose target parameter is
            // not among the target parameter names.
            for (Iterator iter = allLinkPropagations.iterator(); iter.hasNext();) {
                LinkPropagation propagation = (LinkPropagation)iter.next();
                propagation.postPropagate(localContext, sessionContext);
            }
        } finally {
            debugAdapter.finishedLink(getId());
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#propagatePageParameters(java.util.Map,
     *      java.util.Map)
     */
    public void propagatePageParameters(Map pageContext, Map sessionContext) {
        WebDebugAdapter debugAdapter = WebDebugAdapter.getActiveInstance();
        debugAdapter.startedLink(getId(), pageContext, sessionContext);
        try {
            // Same as postPropagateParameters, except each propagation is invoked through
            // propagatePage with the page context.
            for (Iterator iter = allLinkPropagations.iterator(); iter.hasNext();) {
                LinkPropagation propagation = (LinkPropagation)iter.next();
                propagation.propagatePage(pageContext, sessionContext);
            }
        } finally {
            debugAdapter.finishedLink(getId());
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkInfo#propagateOperationParameters(java.util.Map,
     *      java.util.Map, java.lang.Object)
     */
    public void propagateOperationParameters(Map operationContext, Map sessionContext, Object resultBean) {
        WebDebugAdapter debugAdapter = WebDebugAdapter.getActiveInstance();
        // The debug adapter receives null for the session context, while the propagations below
        // still receive sessionContext.
        debugAdapter.startedLink(getId(), operationContext, null);
        try {
            // Only propagations attached to target parameter names run, each being passed the
            // operation's result bean.
            for (Iterator iter = getTargetParameterNames().iterator(); iter.hasNext();) {
                String targetParam = (String)iter.next();
                List linkPropagations = (List)paramLinkPropagations.get(targetParam);
                if (linkPropagations == null || linkPropagations.isEmpty()) {
                    // do nothing
                } else {
                    for (Iterator lpIter = linkPropagations.iterator(); lpIter.hasNext();) {
                        LinkPropagation propagation = (LinkPropagation)lpIter.next();
                        propagation.propagateOperation(operationContext, sessionContext, resultBean);
                    }
                }
            }
        } finally {
            debugAdapter.finishedLink(getId());
        }
    }

    /**
     * True only when the NewMultiSession element reads exactly "true".
     */
    public boolean createNewMultiSession() {
        return this.createNewMultiSession;
    }
}
