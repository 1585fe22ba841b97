/*
 * Writes, as JSON, which request parameters each manual link must preserve on the client, covering
 * the page service named by the page attribute and its master page. doStartTag looks up the
 * service and gets the per-link info through getInfos, which caches it in page scope per service
 * and refresh mode. It wraps that map in a one-entry map keyed by the page attribute and writes it
 * with a shared mapper. Output appears only when the service exists and uses client propagation;
 * otherwise nothing is written, and the body is skipped either way.
 */
package com.cyderex.struts.tags;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXLinkInfoProvider;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class LinkInfosTag extends TagSupport {

	private static final long serialVersionUID = 3155617711399803692L;

	private static final Log LOG = LogFactory.getLog(LinkInfosTag.class);

	/**
	 * Shared by all tag instances and configured once here; Jackson's ObjectMapper can serialize
	 * from several threads once it is configured.
	 */
	private static final ObjectMapper OBJECT_MAPPER = createObjectMapper();

	private String page;

	/**
	 * Chooses which preserved-parameter set RTXLinkInfo returns, and also keeps cache entries
	 * apart, with "sr" and "fr" key suffixes.
	 */
	private boolean selectiveRefresh = false;

	public void setPage(String page) {
		this.page = page;
	}

	public void setSelectiveRefresh(boolean selectiveRefresh) {
		this.selectiveRefresh = selectiveRefresh;
	}

	@Override
	public int doStartTag() throws JspException {
		RTXPageService pageService = getPageService();
		if (pageService != null && pageService.usesClientPropagation()) {
			Map<String, ClientLinkInfo> infos;
			try {
				infos = getInfos(pageService, selectiveRefresh, pageContext);
			} catch (Exception e) {
				throw new JspException("Unable to compute link infos", e);
			}
			try {
				// Output shape: page "home" with link "l1" preserving a and c is written as
				// {"home":{"l1":["a","c"]}}.
				Map<String, Object> infosByPage = new HashMap<String, Object>(1);
				infosByPage.put(page, infos);
				pageContext.getOut().write(OBJECT_MAPPER.writeValueAsString(infosByPage));
			} catch (JsonProcessingException e) {
				throw new JspException("Error serializing JSON link info", e);
			} catch (IOException e) {
				throw new JspException(e);
			}
		}
		return SKIP_BODY;
	}

	private static ObjectMapper createObjectMapper() {
		ObjectMapper mapper = new ObjectMapper();
		// Every string the mapper writes passes through HtmlCharacterEscapes before it reaches the
		// page.
		mapper.getFactory().setCharacterEscapes(new HtmlCharacterEscapes());
		SimpleModule linkInfoModule = new SimpleModule("LinkInfoModule", new Version(1, 0, 0, null, null, null));
		// A ClientLinkInfo is written as a bare JSON array of its preserved parameter names;
		// formInputParams is not written.
		linkInfoModule.addSerializer(ClientLinkInfo.class, new JsonSerializer<ClientLinkInfo>() {
			@Override
			public void serialize(ClientLinkInfo value, JsonGenerator jgen, SerializerProvider provider)
				throws IOException, JsonProcessingException {
				jgen.writeStartArray();
				for (String param : value.getPreservedParams()) {
					jgen.writeString(param);
				}
				jgen.writeEndArray();
			}
		
		});
		mapper.registerModule(linkInfoModule);

		return mapper;
	}

	@Override
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	@Override
	public void release() {
		page = null;
		super.release();
	}

	private RTXPageService getPageService() throws JspException {
		try {
			// Returns null when no service is registered under the page name, and doStartTag then
			// produces no output.
			RTXManager rtx = (RTXManager) pageContext.getServletContext().getAttribute("com.cyderex.struts.RTX");
			if (!rtx.serviceExists(page)) {
				return null;
			}
			return rtx.getPageService(page);
		} catch (RTXException e) {
			throw new JspException(e);
		}
	}

	/**
	 * Static and package-visible; the result is stored as a page-scope attribute, so repeated
	 * calls during one page render compute it once per service and mode.
	 */
	static Map<String, ClientLinkInfo> getInfos(RTXPageService pageService, boolean selectiveRefresh, PageContext pageContext)
		throws RTXException {
		// Check if the infos are already cached
		String key = new StringBuilder("__wr:LinkInfos_")
			.append(pageService.getId())
			.append("_")
			.append(selectiveRefresh ? "sr" : "fr")
			.toString();
		// For service id p1 with selective refresh the key is __wr:LinkInfos_p1_sr, and a full
		// refresh uses the _fr suffix, so the two modes never share an entry.
		Map<String, ClientLinkInfo> propagations = (Map<String, ClientLinkInfo>) pageContext.getAttribute(key);
		if (propagations == null) {
			// Not cached: compute the infos
			propagations = computePropagations(pageService, selectiveRefresh, pageContext);
			// Cache the infos
			pageContext.setAttribute(key, propagations);
		}
		return propagations;
	}

	/**
	 * Builds a map from link id to ClientLinkInfo for the page's manual links and, when the module
	 * context yields one, its master page's. It requires the page-scope map under
	 * com.cyderex.struts.PAGE_CONTEXT, holding the module context under "mc".
	 */
	private static Map<String, ClientLinkInfo> computePropagations(
		RTXPageService pageService,
		boolean selectiveRefresh,
		PageContext pageContext) throws RTXException {
		ServletContext servletContext = pageContext.getServletContext();
		RTXManager rtx = (RTXManager) servletContext.getAttribute("com.cyderex.struts.RTX");
		Map<Object, Object> wrPageContext = (Map<Object, Object>) pageContext.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
		Map<String, ClientLinkInfo> infos = new HashMap<String, ClientLinkInfo>();
		// Copied into a mutable list because the master page's ids are appended; an id present in
		// both yields a single map entry, since the later put replaces the earlier one.
		List<String> manualLinkIds = new ArrayList<String>(getManualLinkIds(pageService));
		ModuleContext moduleContext = (ModuleContext) wrPageContext.get("mc");
		RTXPageService masterPageService = pageService.getMasterPageService(moduleContext);
		if (masterPageService != null) {
			manualLinkIds.addAll(getManualLinkIds(masterPageService));
		}
		for (String linkId : manualLinkIds) {
			// A link info already stored in page scope under the link id takes precedence;
			// otherwise the service with that id is asked, provided it is an RTXLinkInfoProvider.
			Object obj = pageContext.getAttribute(linkId);
			if (!(obj instanceof RTXLinkInfo)) {
				try {
					RTXService service = rtx.getService(linkId);
					if (service instanceof RTXLinkInfoProvider) {
						obj = ((RTXLinkInfoProvider) service).getLinkInfo(wrPageContext);
					}
				} catch (RTXException e) {
					// A lookup failure is logged and that link is skipped, so the rest of the map
					// is still built.
					LOG.error("Error retrieving link info of " + linkId, e);
				}
			}
			// Ids with neither a page-scope info nor a provider service get no entry in the
			// result.
			if (!(obj instanceof RTXLinkInfo)) {
				continue;
			}
			RTXLinkInfo linkInfo = (RTXLinkInfo) obj;
			ModelService ms = rtx.getModelService();
			infos.put(
				linkId,
				computeManualLinkPropagation(linkInfo, ms.getLinkPreservedParameters(), selectiveRefresh));
		}
		return infos;
	}

	private static Set<String> getManualLinkIds(RTXPageService pageService) {
		return pageService.getManualLinkIds();
	}

	/**
	 * Preserved target names minus propagated ones, plus the model-wide preserved names. Example:
	 * preserved {a,b,c}, propagated {b} and model-wide {b,d} give a, b, c, d. Model-wide names are
	 * added after the removal, so they stay even when propagated. List order follows HashSet
	 * iteration and is not fixed.
	 */
	private static ClientLinkInfo computeManualLinkPropagation(
		RTXLinkInfo linkInfo,
		Set<String> linkPreservedParameters,
		boolean selectiveRefresh) {
		// remove propagated parameters
		Set<String> preservedParams = new HashSet<String>(linkInfo.getPreservedTargetParameterNames(selectiveRefresh));
		Set<String> propagatedParams = linkInfo.getPropagatedTargetParameterNames();
		preservedParams.removeAll(propagatedParams);
		preservedParams.addAll(linkPreservedParameters);

		// collect the pure preserved parameters
		List<String> purePreservedParams = new ArrayList<String>(preservedParams);
		// Form input parameters are always empty for the results built here.
		List<String> formInputParams = Collections.emptyList();

		return new ClientLinkInfo(Collections.unmodifiableList(purePreservedParams), formInputParams);
	}

	/**
	 * Per-link result with final fields; computeManualLinkPropagation passes it unmodifiable
	 * lists.
	 */
	static final class ClientLinkInfo {
		private final List<String> preservedParams;
		private final List<String> formInputParams;

		private ClientLinkInfo(List<String> preservedParams, List<String> formInputParams) {
			this.preservedParams = preservedParams;
			this.formInputParams = formInputParams;
		}

		public List<String> getPreservedParams() {
			return preservedParams;
		}

		public List<String> getFormInputParams() {
			return formInputParams;
		}

		@Override
		public String toString() {
			return new StringBuilder().append("Preserved:").append(preservedParams).append(",Inputs:").append(formInputParams).toString();
		}
	}
}
