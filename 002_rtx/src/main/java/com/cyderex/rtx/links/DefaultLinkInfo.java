/*
 * Reads one link's settings from a dom4j descriptor element in the constructor and exposes them
 * through getters as strings, flags and unmodifiable collections. Parameter names come from three
 * places: the target decorator's container parameters, the preserved context params (kept as
 * separate full-refresh and selective-refresh sets), and the context propagations grouped by their
 * targetParam attribute. The compute and propagate methods walk either the target parameter names
 * or the full propagation list and hand each value transfer to LinkPropagation. Each propagate
 * method is bracketed by startedLink/finishedLink calls on the active WebDebugAdapter.
 */
package com.cyderex.rtx.links;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DecoratorService;
import com.cyderex.rtx.core.DescriptorHelper;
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

public class DefaultLinkInfo implements LinkInfo {

	private String id;

	private boolean secure;

	private boolean landmark;

	private String targetId;

	private String sourceId;

	private String sourcePage;

	private boolean navigates;

	private boolean companion;

	private boolean startPageIdRequiredByTarget;

	/**
	 * Trimmed texts of ReachableAlternativePage elements marked protected='true', in descriptor
	 * order.
	 */
	private List<String> reachableProtectedAlternativePages;

	private boolean linkIdRequiredByTarget;

	private Set<String> targetParams;

	/**
	 * Every targetParam named by a ContextPropagation, plus "<name>.prev" for those marked
	 * save="true".
	 */
	private Set<String> propagatedTargetParams;

	private Set<String> preservedTargetParamsFull;

	private Set<String> preservedTargetParamsSelective;

	/**
	 * Keyed by the targetParam attribute; all lists and the map itself are made unmodifiable at
	 * the end of the constructor.
	 */
	private Map<String, List<LinkPropagation>> paramLinkPropagations;

	/**
	 * The same propagation objects as the map holds, in descriptor order, including any whose key
	 * is not a target parameter name.
	 */
	private List<LinkPropagation> allLinkPropagations;

	private boolean createNewMultiSession;

	public DefaultLinkInfo(final Element descr,
			final DecoratorService targetDecoratorService, Service service)
			throws RTXException {
		RTXManager rtx = service.getManager();
		// The id comes from the owning service, not from the descriptor.
		this.id = service.getId();
		// A flag is set only for the exact text "true"; any other value, such as "TRUE" or "yes",
		// yields false.
		this.secure = "true".equals(DescriptorHelper.getChildValue(descr,
				"Secure", true, service));
		this.landmark = "true".equals(DescriptorHelper.getChildValue(descr,
				"Landmark", false, service));
		this.navigates = "true".equals(DescriptorHelper.getChildValue(descr,
				"Navigates", false, service));
		this.companion = "true".equals(DescriptorHelper.getChildValue(descr,
				"Companion", false, service));
		this.targetId = DescriptorHelper.getChildValue(descr, "Target", true,
				service);
		this.sourceId = DescriptorHelper.getChildValue(descr, "Source", false,
				service);
		this.sourcePage = DescriptorHelper.getChildValue(descr, "SourcePage",
				false, service);
		this.reachableProtectedAlternativePages = new ArrayList<String>();
		for (Iterator<?> iter = descr
				.selectNodes(
						"ReachableAlternativePages/ReachableAlternativePage[@protected = 'true']")
				.iterator(); iter.hasNext();) {
			this.reachableProtectedAlternativePages
					.add(((Element) iter.next()).getTextTrim());
		}
		// The list is wrapped only after it is filled, so callers get a read-only list while
		// construction could still add to it.
		this.reachableProtectedAlternativePages = Collections
				.unmodifiableList(this.reachableProtectedAlternativePages);

		this.linkIdRequiredByTarget = targetDecoratorService
				.isLinkIdRequired();
		// The default is inverted here: any value other than the exact text "false", including
		// null, leaves this flag true.
		this.startPageIdRequiredByTarget = !"false".equals(DescriptorHelper
				.getChildValue(descr, "StartPageIdRequiredByTarget", false, service));
		// Copying into a new HashSet makes a snapshot, so later changes to the decorator's
		// collection are not seen through this link.
		this.targetParams = new HashSet<String>(targetDecoratorService
				.getContainerParameterNames());
		this.targetParams = Collections.unmodifiableSet(this.targetParams);
		this.preservedTargetParamsFull = new HashSet<String>();
		for (Iterator<?> iter = descr
				.selectNodes(
						"PreservedContextParams[not(@selectiveRefresh = 'true')]/PreservedContextParam")
				.iterator(); iter.hasNext();) {
			String name = ((Element) iter.next()).getTextTrim();
			// Names pass through the application's string cache. Child elements and the
			// pipe-separated Params text feed the same set, so a name given both ways appears
			// once.
			this.preservedTargetParamsFull.add(rtx.getApplication()
					.getStringCache().getInternedString(name));
		}
		// StringUtils.split drops empty tokens, so "a| b||c" yields a, b and c after trimming.
		String[] tokens = StringUtils
				.split(
						descr.valueOf("PreservedContextParams[not(@selectiveRefresh = 'true')]/Params"),
						"|");
		for (int i = 0; i < tokens.length; ++i) {
			String name = tokens[i].trim();
			this.preservedTargetParamsFull.add(rtx.getApplication()
					.getStringCache().getInternedString(name));
		}
		this.preservedTargetParamsFull = Collections
				.unmodifiableSet(this.preservedTargetParamsFull);
		this.preservedTargetParamsSelective = new HashSet<String>();
		// Same two-source gathering as above, but only from PreservedContextParams marked
		// selectiveRefresh='true'.
		for (Iterator<?> iter = descr
				.selectNodes(
						"PreservedContextParams[@selectiveRefresh = 'true']/PreservedContextParam")
				.iterator(); iter.hasNext();) {
			String name = ((Element) iter.next()).getTextTrim();
			this.preservedTargetParamsSelective.add(rtx.getApplication()
					.getStringCache().getInternedString(name));
		}
		String[] selectiveTokens = StringUtils
				.split(
						descr.valueOf("PreservedContextParams[@selectiveRefresh = 'true']/Params"),
						"|");
		for (int i = 0; i < selectiveTokens.length; ++i) {
			String name = selectiveTokens[i].trim();
			this.preservedTargetParamsSelective.add(rtx.getApplication()
					.getStringCache().getInternedString(name));
		}
		this.preservedTargetParamsSelective = Collections
				.unmodifiableSet(this.preservedTargetParamsSelective);
		this.paramLinkPropagations = new HashMap<String, List<LinkPropagation>>();
		this.allLinkPropagations = new ArrayList<LinkPropagation>();
		this.propagatedTargetParams = new HashSet<String>();
		for (Iterator<?> iter = descr.selectNodes(
				"ContextPropagations/ContextPropagation").iterator(); iter
				.hasNext();) {
			Element elem = (Element) iter.next();
			// A propagation without a targetParam attribute is grouped under the empty name. Such
			// a group is reached by the target-name loops only if the target declares that name,
			// but it still runs through allLinkPropagations.
			String targetParam = elem.attributeValue("targetParam", "");
			List<LinkPropagation> propagations = this.paramLinkPropagations
					.get(targetParam);
			if (propagations == null) {
				this.paramLinkPropagations.put(targetParam,
						propagations = new ArrayList<LinkPropagation>());
			}
			LinkPropagation propagation = LinkPropagation.create(elem, service);
			propagations.add(propagation);
			this.allLinkPropagations.add(propagation);
			this.propagatedTargetParams.add(targetParam);
			// For example, targetParam "id" with save="true" registers both "id" and "id.prev" as
			// propagated.
			if ("true".equals(elem.attributeValue("save"))) {
				this.propagatedTargetParams.add(targetParam + ".prev");
			}
		}
		// Each list is wrapped before the map, so neither the map nor the lists inside it can be
		// modified. HashMap entries allow setValue during iteration.
		for (Map.Entry<String, List<LinkPropagation>> entry : this.paramLinkPropagations
				.entrySet()) {
			entry.setValue(Collections.unmodifiableList(entry.getValue()));
		}
		this.paramLinkPropagations = Collections
				.unmodifiableMap(this.paramLinkPropagations);
		this.allLinkPropagations = Collections
				.unmodifiableList(this.allLinkPropagations);
		this.propagatedTargetParams = Collections
				.unmodifiableSet(this.propagatedTargetParams);

		this.createNewMultiSession = "true".equals(DescriptorHelper
				.getChildValue(descr, "NewMultiSession", false, service));
	}

	public String getId() {
		return id;
	}

	public boolean isSecure() {
		return secure;
	}

	public boolean isLandmarkLink() {
		return landmark;
	}

	public String getTargetId() {
		return targetId;
	}

	public String getSourceId() {
		return sourceId;
	}

	public String getSourcePage() {
		return sourcePage;
	}

	public boolean navigates() {
		return navigates;
	}

	public boolean isCompanion() {
		return companion;
	}

	public List<String> getReachableProtectedAlternativePages() {
		return reachableProtectedAlternativePages;
	}
	
	public boolean isLinkIdRequiredByTarget() {
		return linkIdRequiredByTarget;
	}

	public boolean isStartPageIdRequiredByTarget() {
		return startPageIdRequiredByTarget;
	}
	
	public Set<String> getTargetParameterNames() {
		return targetParams;
	}

	/**
	 * True selects the set gathered from selectiveRefresh='true' blocks; false selects all the
	 * others.
	 */
	public Set<String> getPreservedTargetParameterNames(boolean selectiveRefresh) {
		return selectiveRefresh ? preservedTargetParamsSelective
				: preservedTargetParamsFull;
	}

	public Set<String> getPropagatedTargetParameterNames() {
		return propagatedTargetParams;
	}

	public Set<String> getUselessPreservedParameterNames(String pageId,
			boolean selectiveRefresh, NavigationContext context) {
		// This implementation never reports any preserved parameter as useless.
		return Collections.emptySet();
	}

	public boolean isTargetAccessible() {
		return true;
	}

	/**
	 * Builds the target's parameter map one target name at a time. Names with propagations are
	 * filled by those propagations, using positionIndices. Other names are filled only if they are
	 * preserved for this refresh mode, by copying their request-scope value when it is not null.
	 * Example: for targets {a, b}, with a propagation on a and b preserved, a comes from the
	 * propagation and b from the request. A name that is neither propagated nor preserved stays
	 * absent.
	 */
	public Map<String, Object> computeParameterBindings(
			String[] positionIndices, boolean selectiveRefresh,
			NavigationContext context) {
		Map<String, Object> params = new HashMap<String, Object>();
		Set<String> preservedParamNames = getPreservedTargetParameterNames(selectiveRefresh);
		for (String targetParam : getTargetParameterNames()) {
			List<LinkPropagation> linkPropagations = this.paramLinkPropagations
					.get(targetParam);
			if ((linkPropagations == null || linkPropagations.isEmpty())){
				if (preservedParamNames.contains(targetParam)) {
					Object value = context.get(targetParam, Scope.REQUEST);
					if (value != null) {
						params.put(targetParam, value);
					}
				}
			} else {
				for (LinkPropagation linkPropagation : linkPropagations) {
					linkPropagation.propagate(context, params, positionIndices);
				}
			}
		}
		return params;
	}
	
	/**
	 * Only propagated target names contribute here; preserved names are not copied into form
	 * parameters.
	 */
	public Map<String, Object> computeFormParameters(FormBean formBean,
			NavigationContext context) {
		Map<String, Object> params = new HashMap<String, Object>();
		for (String targetParam : getTargetParameterNames()) {
			List<LinkPropagation> linkPropagations = this.paramLinkPropagations
					.get(targetParam);
			if (linkPropagations != null && !linkPropagations.isEmpty()){
				for (LinkPropagation linkPropagation : linkPropagations) {
					linkPropagation.propagateForm(formBean, params, context);
				}
			}
		}
		return params;
	}
	
	/**
	 * Runs every propagation in descriptor order. The finally block makes finishedLink run even
	 * when a propagation throws, so the debug adapter's start and finish calls stay paired.
	 */
	public void postPropagateParameters(NavigationContext context) {
		WebDebugAdapter debugAdapter = WebDebugAdapter.getActiveInstance();
		debugAdapter.startedLink(getId(), context);
		try {
			for (LinkPropagation linkPropagation : this.allLinkPropagations) {
				linkPropagation.postPropagate(context);
			}
		} finally {
			debugAdapter.finishedLink(getId());
		}
	}

	/**
	 * Follows the same bracketing and descriptor order as postPropagateParameters, calling
	 * propagatePage.
	 */
	public void propagatePageParameters(final NavigationContext context) {
		WebDebugAdapter debugAdapter = WebDebugAdapter.getActiveInstance();
		debugAdapter.startedLink(getId(), context);
		try {
			for (LinkPropagation linkPropagation : this.allLinkPropagations) {
				linkPropagation.propagatePage(context);
			}
		} finally {
			debugAdapter.finishedLink(getId());
		}
	}

	/**
	 * Unlike the page and post stages, this walks the target names, so it follows HashSet order
	 * and skips propagations whose key is not a target parameter name.
	 */
	public void propagateOperationParameters(final Object resultBean,
			final NavigationContext context) {
		WebDebugAdapter debugAdapter = WebDebugAdapter.getActiveInstance();
		debugAdapter.startedLink(getId(), context);
		try {
			for (String targetParam : getTargetParameterNames()) {
				List<LinkPropagation> linkPropagations = this.paramLinkPropagations
						.get(targetParam);
				if (linkPropagations != null && !linkPropagations.isEmpty()) {
					for (LinkPropagation linkPropagation : linkPropagations) {
						linkPropagation.propagateOperation(resultBean, context);
					}
				}
			}
		} finally {
			debugAdapter.finishedLink(getId());
		}
	}

	public boolean createNewMultiSession() {
		return createNewMultiSession;
	}
}
