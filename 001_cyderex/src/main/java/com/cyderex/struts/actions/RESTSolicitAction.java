/*
 * Struts action that runs one REST operation unit and picks the next action to forward to. The
 * first action in a forward chain checks secure transport and authorization. It also builds the
 * operation context and reads the request body (JSON, XML, form-data or other multipart,
 * optionally gzipped) into that context. The unit then runs between TransactionHelper's before,
 * after and on-exception hooks, and the bean's resultCode selects the operation's primary outgoing
 * link. The OPERATION_CONTEXT and IN_OPERATION_CHAIN_KEY request attributes carry state across
 * forwards, so later actions in the chain reuse the context and skip the checks and body parsing.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXSessionAwareService;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.TransactionHelper;
import com.cyderex.rtx.ws.FormDataMultipartHandler;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.struts.AuthorizationHelper;
import com.cyderex.struts.RequestReader;
import com.cyderex.struts.Requests;
import com.cyderex.struts.exceptions.WRSecurityException;
import com.cyderex.ws.ServiceMode;
import com.cyderex.xsd.json.JsonDocumentUtils;

import java.io.InputStream;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.dom4j.io.SAXReader;

public class RESTSolicitAction extends AbstractWebServiceAction {

    /**
     * Stores the exception under the request attribute name Struts uses for its exception key,
     * then routes to the module-level restFault forward.
     */
    protected ActionForward handleError(Exception e, ActionMapping mapping
        , HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        logError("Unable to execute REST solicit action", e, mapping);
        request.setAttribute("org.apache.struts.action.EXCEPTION", e);
        return (ActionForward) mapping.getModuleConfig().findForwardConfig("restFault");
    }

	protected ActionForward doExecute(ActionMapping mapping, 
			ActionForm form, HttpServletRequest request, 
			HttpServletResponse response) throws Exception {
        String operationId = getId(mapping);
        
        logDebug("================== Entering REST Solicit Action - ID: " + operationId + " ==================", mapping);
        request.setAttribute("com.cyderex.struts.REST_MODE", Boolean.TRUE);
        // Inizialmente ipotizzo che l'operazione sia stateless in modo da non gestire transazioni cross requests
        request.setAttribute("com.cyderex.rtx.STATELESS_REQUEST", Boolean.TRUE);
        RTXOperationContextService operationHelperService = null;
        RTXOperationUnitService operationUnitService = null;
        Object resultBean = null;
        RTXManager rtx = getRTXManager();
        operationUnitService = rtx.getOperationUnitService(operationId);
        operationHelperService = rtx.getOperationContextService(operationId);
        // Only session-aware units can override the stateless default: the attribute becomes the
        // negation of isStateful(), so a stateful unit sets it to false and every other unit
        // leaves it TRUE.
        if (operationUnitService instanceof RTXSessionAwareService) {
            RTXSessionAwareService sessionAwareService = (RTXSessionAwareService) operationUnitService;
            request.setAttribute("com.cyderex.rtx.STATELESS_REQUEST", !sessionAwareService.isStateful());
        }
        request.setAttribute("com.cyderex.struts.FORWARD", Boolean.TRUE);
        Map sessionContext = getSessionContext(request);
        
        //Se il metodo è secure assicuriamoci che l'accesso sia fatto tramite protocollo sicuro
        boolean firstOperationOfChain = !Boolean.TRUE.equals(request.getAttribute("com.cyderex.struts.IN_OPERATION_CHAIN_KEY"));
        // The chain flag counts as set only when it holds Boolean.TRUE; an absent attribute or any
        // other value makes this the first operation.
        if (firstOperationOfChain){
	        if ( operationHelperService.isSecure() && ! Requests.isSecure( request ) ){
	            throw new WRSecurityException("Unable to access the secure operation '" + operationId + "' with an unsecure HTTP request");
	        }
        }
        
        // Stays empty when an earlier action already built the context, so computeLastURL then
        // receives an empty set.
        Set paramNames = new HashSet();
        // operationContext costruito nell'execute esterno
        Map operationContext = (Map)request.getAttribute("com.cyderex.struts.OPERATION_CONTEXT");
        // A context left by an earlier action in the chain is reused as is, so the parameters
        // extracted from the request are only those the first operation asked for.
        if (null == operationContext) {
            logDebug("Preparing operation context", mapping);
            RequestReader requestReader = newRequestReader(request, false, mapping);
            operationContext = ContextFactory.createNewLocalContext();
            operationContext.put("com.cyderex.rtx.IN_OPERATION", Boolean.TRUE);
            operationContext.put("HTTP_SERVLET_REQUEST",request);
            operationContext.put("HTTP_SERVLET_RESPONSE",response);
            operationContext.put("http-servlet-request",request);
            operationContext.put("http-servlet-response",response);
            // Locales come in the request's preference order, as given by getLocales().
            operationContext.put("USER_PREFERRED_LOCALES", EnumerationUtils.toList(request.getLocales()));
            // Only the parameter names the operation declares for this context are read from the
            // request, and those values are merged into the context.
            paramNames.addAll(operationHelperService.getContainerParameterNames(operationContext));
            operationContext.putAll(requestReader.extractParameters(paramNames));
            request.setAttribute("com.cyderex.struts.OPERATION_CONTEXT", operationContext);
        }        
        if (firstOperationOfChain) {
	        storeRemoteAddress( operationContext,request );
	        String lastURL = computeLastURL(operationContext, paramNames, false, mapping, form, request);
	        request.setAttribute("lastURL", lastURL);
	        logDebug("lastURL: " + lastURL, mapping);
	        // Protected operations always go through checkAuthorization; the per-operation
	        // access-rights check also runs unless the configuration sets
	        // checkWebServicesAccessRights to false, and it defaults to true.
	        if ( operationHelperService.isProtected() ){
	            AuthorizationHelper.checkAuthorization(request);
	            if ( rtx.getConfiguration().getBooleanProperty("checkWebServicesAccessRights", true) ) {
	                operationHelperService.checkAccessRights(operationContext, sessionContext);
	            }
	        }
	        /* preparo i valori dei documenti di input */
	        if ((request.getMethod().equalsIgnoreCase("POST") || request.getMethod().equalsIgnoreCase("PUT")) && request.getContentType() != null) {
		        if (request.getContentType().contains("application/json") ||
		            request.getContentType().contains("text/json")) {
		            // The Content-Encoding header decides whether the raw body is wrapped in a
		            // GZIPInputStream before the JSON parser reads it.
		            InputStream in = isGzipRequest(request) ? new GZIPInputStream(request.getInputStream()) : request.getInputStream();
		            operationContext.put("wsInputDocument", JsonDocumentUtils.parse(in));
		        } else if (request.getContentType().contains("application/xml") ||
		            request.getContentType().contains("text/xml")) {
	                InputStream in = isGzipRequest(request) ? new GZIPInputStream(request.getInputStream()) : request.getInputStream();
		            operationContext.put("wsInputDocument", XMLUtils.parse(in));
		        } else if (request.getContentType().contains("multipart/form-data")) {
		            // Form-data string fields and file parts are stored in the context under
		            // separate keys.
		            FormDataMultipartHandler formDataHandler = new FormDataMultipartHandler(getRTXManager());
		            formDataHandler.parse(request, isGzipRequest(request));
		            operationContext.put(RTXConstants.WS_FORM_DATA_STRING_PARTS, formDataHandler.getStringParts());
		            operationContext.put(RTXConstants.WS_FORM_DATA_FILE_PARTS, formDataHandler.getBlobParts());
		        } else if (request.getContentType().contains("multipart/")) {
		            HttpRequestMultipartHandler multipartHandler = new HttpRequestMultipartHandler(getRTXManager());		            
		            multipartHandler.parse(request, isGzipRequest(request));
		            // Attachment blobs and content ids are copied from the handler's lists into
		            // arrays before they go into the context.
		            operationContext.put("wsInputAttachmentBlobs", multipartHandler.getAttachmentBlobs().toArray());
		            operationContext.put("wsInputAttachmentCids", multipartHandler.getAttachmentCids().toArray());
		            // The handler's text part is parsed according to its own content type. When
		            // that type is neither JSON nor XML, no wsInputDocument is set, and only the
		            // attachments reach the unit.
		            String textContent = multipartHandler.getTextContent();
                    if (multipartHandler.getContentType().contains("application/json") ||
                        multipartHandler.getContentType().contains("text/json") ) {
                        operationContext.put("wsInputDocument", JsonDocumentUtils.parse(textContent));
                    } else if (multipartHandler.getContentType().contains("application/xml") ||
                        multipartHandler.getContentType().contains("text/xml") ) {
                        // the text part holds the XML itself; external entities and DTDs are not loaded
                        SAXReader saxReader = new SAXReader();
                        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                        operationContext.put("wsInputDocument", saxReader.read(new StringReader(textContent)));
                    }   
		        }
	        }
	        // the units the chain forwards to find the request already checked and read
	        request.setAttribute("com.cyderex.struts.IN_OPERATION_CHAIN_KEY", Boolean.TRUE);
        }

        // TransactionHelper gets a before hook ahead of execution, an after hook once a non-null
        // resultCode is known, and an on-exception hook for any exception raised from here to the
        // return, and the exception is then rethrown.
        TransactionHelper txHelper = new TransactionHelper(operationContext, sessionContext, rtx);
        ActionForward forward = null;
        try {
            txHelper.handleTransactionBeforeExecution(null, operationUnitService);
            // Service mode and the raw parameter map go into the context after the
            // before-transaction hook and just before the unit executes.
            operationContext.put("com.cyderex.rtx.WR_SERVICE_MODE", ServiceMode.REST);            
            operationContext.put("com.cyderex.rtx.WR_REQUEST_PARAMETERS", request.getParameterMap());
            logDebug("Executing the operation service for the operation '" + operationId + "'", mapping);
            
            // CHIAMATA AL SERVIZIO
            resultBean = operationUnitService.execute(operationContext, sessionContext);
            
            // AGGIORNAMENTO DEL CONTESTO
            logDebug("Computing the new context:", mapping);
            // The result bean is merged back into the operation context before any check on it.
            // The updated context is then dumped at trace level, each value abbreviated to
            // LOG_ABBREVIATE_WIDTH.
            operationHelperService.computeNewContext(resultBean, operationContext, sessionContext);
            if (LOG.isTraceEnabled()) {
            	Iterator i = operationContext.entrySet().iterator();
				while(i.hasNext()) {
            		Map.Entry entry = (Map.Entry) i.next();
            		logTrace(entry.getKey() + "=" + computeLogMessage(entry.getValue(), RTXConstants.LOG_ABBREVIATE_WIDTH), mapping);
            	}
            }
            // A null bean and a null resultCode are both logged and thrown as RTXException, so
            // they also pass through handleTransactionOnException.
            if( resultBean == null ) {
                RTXException e=new RTXException("[" + operationId + "]" + operationUnitService.getClass() + ".execute() returned a null bean");
                logError("Unable to forward to the next action", e, mapping);
                throw e;
            } else {
                // resultCode is read reflectively through a getter on whatever bean the unit
                // returned and is cast to String.
                String resultCode = (String)PropertyUtils.getProperty(resultBean, "resultCode");
                logDebug("resultCode=" + resultCode, mapping);
                if (resultCode == null) {
                    RTXException e=new RTXException("[" + operationId + "]" + operationUnitService.getClass() + ".execute() returned a bean with resultCode=null");
                    logError("Unable to forward to the next action", e, mapping);
                    throw e;
                }
                txHelper.handleTransactionAfterExecution(resultCode, operationHelperService);
                // For "error", an operation with no outgoing link for that code goes to restFault.
                // Otherwise it forwards to the linked target, just like a success.
                if("error".equals(resultCode)){                	
                    String koLinkId = operationHelperService.getPrimaryOutgoingLink(resultCode);
                    if (StringUtils.isBlank(koLinkId)) {
                    	forward = (ActionForward) mapping.getModuleConfig().findForwardConfig("restFault");
                    }else{
                        String target = rtx.getLinkService( koLinkId ).getLinkInfo().getTargetId();
                        // The forward path is "/" plus the link's target id plus the servlet
                        // context's URL extension; for example, target "step2" with extension
                        // ".do" gives "/step2.do".
                        forward = new ActionForward("/" + target + getURLExtension(getServlet().getServletContext()));
                    }
                }else{
                	// Any code other than "error" is resolved through the primary outgoing link
                	// for that exact code, with no fallback to restFault.
                	String okId=operationHelperService.getPrimaryOutgoingLink(resultCode);
                    String target = rtx.getLinkService( okId ).getLinkInfo().getTargetId();
                    forward = new ActionForward("/" + target +getURLExtension(getServlet().getServletContext()));
                }
                if (LOG.isDebugEnabled()) {
	                if(forward!=null) {
	                    logDebug("Forwarding to path "+forward.getPath(), mapping);
	                } else{
	                    logDebug("Forwarding to null path", mapping);
	                }
	                logDebug("================== Leaving REST Solicit Action ==================", mapping);
                }
                return forward;
            }
        } catch (Exception e) {
            txHelper.handleTransactionOnException(e);
            throw e;            
        }
    }


    /**
     * Content-Encoding is tested with a case-insensitive substring match, so "gzip", "GZIP" and
     * "x-gzip" all count, and a missing header returns false.
     */
    private boolean isGzipRequest(HttpServletRequest request) {
       String contentEncoding = request.getHeader("Content-Encoding");
       if ((contentEncoding != null) && contentEncoding.toLowerCase().contains("gzip")) {
	    		return true;
       }
       return false;
    }
}
