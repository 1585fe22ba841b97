/*
 * Writes, for one page service, a JSON object that maps the page name to the current values of the
 * parameters its links preserve, each optionally paired with a signature hash. doStartTag does the
 * work only when the service exists and uses client propagation. It gathers link infos from
 * LinkInfosTag, reads values from the page-context map, serializes and optionally signs them, and
 * prints the result with the shared ObjectMapper. The serializer registered in createObjectMapper
 * decides per entry between a bare string and a value/hash object.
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
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.security.RTXSigner;
import com.cyderex.struts.Actions;
import com.cyderex.struts.RequestSignatureBuilder;
import com.cyderex.struts.Requests;
import com.cyderex.struts.Signatures;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class LinkDataTag extends TagSupport {

	private static final long serialVersionUID = 8161154534279948644L;

	/**
	 * Built once and shared by all tag instances. A Jackson mapper can be shared between threads
	 * once it is configured.
	 */
	private static final ObjectMapper OBJECT_MAPPER = createObjectMapper();
	
	private String page;

	public void setPage(String page) {
		this.page = page;
	}

	@Override
	public int doStartTag() throws JspException {
		RTXPageService service = getPageService();
		if (service != null && service.usesClientPropagation()) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> wrPageContext = (Map<Object, Object>) pageContext.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
            List<LinkInfosTag.ClientLinkInfo> allInfos = new ArrayList<LinkInfosTag.ClientLinkInfo>();
            try {
                // Results of both getInfos calls are merged. A parameter preserved by several
                // links appears once in the output, and the last put wins.
                allInfos.addAll(LinkInfosTag.getInfos(service, false, pageContext).values());
                allInfos.addAll(LinkInfosTag.getInfos(service, true, pageContext).values());
            } catch (Exception e) {
                throw new JspException("Unable to compute link infos", e);            
            }
            // Signing happens only if a signer is present in page scope, and one builder is reused
            // for every parameter.
            RTXSigner signer = (RTXSigner) pageContext.getAttribute("com.cyderex.struts.SIGNER_KEY");
            final RequestSignatureBuilder signatureBuilder;
            if (signer != null) {
            	signatureBuilder = new RequestSignatureBuilder(signer);
            } else {
            	signatureBuilder = null;
            }
			Map<String,ClientParamInfo> data = new HashMap<String, ClientParamInfo>();
            for (LinkInfosTag.ClientLinkInfo info : allInfos) {
            	// A copy, so removing unsignable names does not change the info's own preserved
            	// list.
            	Set<String> signableParams = new HashSet<String>(info.getPreservedParams());
            	Actions.removeUnsignableParameters(signableParams, service.getManager());
            	for (String param : info.getPreservedParams()) {
	            	// Parameters without a value in the page-context map are left out of the
	            	// output.
	            	if (wrPageContext.containsKey(param)) {
	                	Object value = wrPageContext.get(param);
	                	String serializedValue = Requests.serializeValue(value);
	                	if (signatureBuilder != null) {
		                	if (signableParams.contains(param)) {
		                		String hash = Signatures.toString(signatureBuilder.getTokenSignature(param, value));
		                		data.put(param, new ClientParamInfo(serializedValue, hash));
		                	} else {
		                		// Unsignable parameters still get a hash, the neutral one, so with
		                		// a signer every entry is written as a value/hash object.
		                		data.put(param, new ClientParamInfo(serializedValue, Signatures.neutralString()));
		                	}
	                	} else {		
	                		// Without a signer, a null hash makes the serializer emit the bare
	                		// value string.
	                		data.put(param, new ClientParamInfo(serializedValue, null));
	                	}
	            	}
            	}
            }      		
			try {
				Map<String, Object> dataByPage = new HashMap<String, Object>(1);
				dataByPage.put(page, data);
				// Output shape is {"<page>": {"param": {"value": "...", "hash": "..."}}} with a
				// signer, or {"<page>": {"param": "..."}} without one.
				pageContext.getOut().write(OBJECT_MAPPER.writeValueAsString(dataByPage));
			} catch (JsonProcessingException e) {
				throw new JspException("Error serializing JSON link data", e);
			} catch (IOException e) {
				throw new JspException(e);
			}
		}
		// SKIP_BODY means any body content is ignored, and output comes only from this method.
		return SKIP_BODY;
	}

	private static ObjectMapper createObjectMapper() {
		ObjectMapper mapper = new ObjectMapper();
		// Applies the HtmlCharacterEscapes escapes to every string this mapper writes.
		mapper.getFactory().setCharacterEscapes(new HtmlCharacterEscapes());
		SimpleModule paramInfoModule = new SimpleModule("ParamInfoModule", new Version(1, 0, 0, null, null, null));
		paramInfoModule.addSerializer(ClientParamInfo.class, new JsonSerializer<ClientParamInfo>() {
			@Override
			public void serialize(ClientParamInfo value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
				// The hash decides the JSON form: an object when present, a plain string
				// otherwise.
				if (value.getHash() != null) {
					jgen.writeStartObject();
					jgen.writeStringField("value", value.getValue());
					jgen.writeStringField("hash", value.getHash());
					jgen.writeEndObject();
				} else {
					jgen.writeString(value.getValue());
				}
			}
		});
		mapper.registerModule(paramInfoModule);		
		return mapper;
	}

	@Override
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

    @Override
    public void release() {
		// Cleared so a pooled handler does not keep the previous page name.
		page = null;
		super.release();
	}

    private RTXPageService getPageService() throws JspException {
        try {
        	RTXManager rtx = (RTXManager) pageContext.getServletContext().getAttribute("com.cyderex.struts.RTX");
            // A page without a registered service yields null, and doStartTag then writes nothing.
            if (!rtx.serviceExists(page)) {
            	return null;
            }
        	return rtx.getPageService(page);
        } catch (RTXException e) {
            throw new JspException(e);
        }
	}

    /**
     * Holds an immutable serialized value and an optional hash. The private constructor is
     * reachable from LinkDataTag because the class is nested.
     */
    static final class ClientParamInfo {
    	
    	private final String value;
    	private final String hash;
    	
    	private ClientParamInfo(String value, String hash) {
    		this.value = value;
    		this.hash = hash;
    	}
    	
    	public String getValue() {
    		return value;
    	}
    	
    	public String getHash() {
    		return hash;
    	}
    	
    	@Override
    	public String toString() {
    		return "Value:" + value + ",Hash:" + hash;
    	}
    }
}
