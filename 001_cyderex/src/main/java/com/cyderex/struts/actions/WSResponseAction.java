/*
 * Runs a web-service operation and writes its output document as the HTTP response. doExecute
 * takes the operation context from a request attribute. It runs the operation unit service and
 * then lets the "<id>.params" context service compute the new context. It checks the bean's
 * resultCode and, on "success", writes either the REST document or a SOAP envelope through
 * serializeResponse. serializeResponse writes a plain body, or a multipart message through
 * writeMultipartMessage when getBlobs finds attachments, gzip-compressed when the client accepts
 * it. A TransactionHelper brackets the run (before, after with the result code, and on exception),
 * and the forward is chosen from the result code.
 */
package com.cyderex.struts.actions;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.TransactionHelper;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.struts.MultipartHelper;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.ServiceMode;
import com.cyderex.ws.soap.SoapBindingStyle;
import com.cyderex.ws.soap.SoapDocumentBuilder;
import com.cyderex.ws.soap.SoapVersion;
import com.cyderex.xsd.json.JsonDocumentUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Web service response builder action.
 * It is a typical "response consumer" action, i.e. it postprocesses the
 * information produced at request time and passed around as request
 * attributes; in this case, it serializes the SOAP envelope or the REST
 * document produced by the operation, optionally as a multipart message
 * carrying attachments and optionally gzip-compressed.
 * 
 * When the operation ends with the "error" result code, the action forwards
 * to the "soapFault" forward.
 */

public class WSResponseAction extends AbstractWebServiceAction {
        
    /**
     * Returns the forward named by the result code, or the module-level "soapFault" forward for
     * "error". A null bean or a null resultCode raises RTXException, and every exception passes
     * through the transaction helper before being rethrown.
     */
    protected ActionForward doExecute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // The operation id keys both services: the unit service directly and the context service
        // as "<id>.params".
        String operationId = getId(mapping);
        logDebug("================== Entering SOAP Response Action - ID: " +
                operationId + " ==================", mapping);

        RTXManager rtx = getRTXManager();
        Object resultBean = null;
        
        RTXOperationUnitService operationUnitService = rtx.getOperationUnitService(operationId);
        RTXOperationContextService operationHelperService = (RTXOperationContextService) rtx.getService(operationId + '.' +
                "params");

        request.setAttribute("com.cyderex.struts.FORWARD", Boolean.TRUE);
        
        /*
         * Obtain the variables that allow to access to the operation context
         */
        Map<String, Object> operationContext =
            (Map<String, Object>) request.getAttribute("com.cyderex.struts.OPERATION_CONTEXT");

        // Accept-Encoding is read from the request stored under HTTP_SERVLET_REQUEST in the
        // operation context. For example "GZIP, deflate" lower-cases to contain "gzip", giving
        // true, while a missing header gives false. Content-Encoding must be set here, before any
        // body bytes are written.
        HttpServletRequest req =
            (HttpServletRequest) operationContext.get("HTTP_SERVLET_REQUEST");
        boolean gzipResponse = req.getHeader("Accept-Encoding") != null
                ? req.getHeader("Accept-Encoding").toLowerCase().contains("gzip")
                : false;
        if (gzipResponse) {
            response.addHeader( "Content-Encoding", "gzip" );
        }
        
        // The same session context is handed to the transaction helper, to execute and to
        // computeNewContext.
        Map<String, Object> sessionContext = getSessionContext(request);
        /*
         * Prepare the TransactionsManager helper for synchronous
         * transactions
         */
        TransactionHelper txHelper =
            new TransactionHelper(operationContext, sessionContext, rtx);

        /*
         * Return value of action
         */
        ActionForward forward = null;

        /*
         * Exceptions raised during the execution are passed to the
         * transaction helper and then rethrown.
         */
        try {
            /*
             * Computes the return URL ("lastURL") of the corresponding
             * page and publishes it as request attribute.
             */
            String lastURL = computeLastURL(operationContext,
                    new HashSet(), false, mapping, form, request);
            request.setAttribute("lastURL", lastURL);

            /*
             * Begin the synchronous transaction, if available.
             */
            txHelper.handleTransactionBeforeExecution(null, operationUnitService);

            /*
             * Execute the operation.
             */
            logDebug("Executing the operation service for the operation '" +
                    operationId + "'", mapping);
            // The operation runs only after the transaction has begun. The context keys read
            // further down (httpStatusCode, wsOutputDocument, attachment blobs and cids) are taken
            // from operationContext after computeNewContext has run with this result bean.
            resultBean = operationUnitService.execute(operationContext, sessionContext);

            logDebug("Computing the new context:", mapping);
            operationHelperService.computeNewContext(resultBean, operationContext, sessionContext);
            // Each context entry is traced with its value abbreviated to LOG_ABBREVIATE_WIDTH
            // characters.
            if (LOG.isTraceEnabled()) {
                for (Iterator i = operationContext.entrySet().iterator(); i.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) i.next();
                    logTrace(entry.getKey() + "="
                            + computeLogMessage(entry.getValue(), RTXConstants.LOG_ABBREVIATE_WIDTH), mapping);
                }
            }

            /*
             * Check the returned bean is not null.
             */
            if (resultBean == null) {
                // Thrown inside the try, so the catch block below hands it to
                // handleTransactionOnException before it propagates.
                RTXException e = new RTXException("[" + operationId + "]"
                        + operationUnitService.getClass()
                        + ".execute() returned a null bean");
                logError("Unable to forward to the next action", e,
                        mapping);
                throw e;
            }

            /*
             * Checks the returned bean contains a "resultCode"
             * property. If not, refuse execution with an exception.
             */
            String resultCode = (String) PropertyUtils.getProperty(resultBean,
                    "resultCode");
            logDebug("resultCode=" + resultCode, mapping);
            // resultCode is read reflectively, so any bean class exposing a resultCode property
            // works here.
            if (resultCode == null) {
                RTXException e = new RTXException("[" + operationId + "]"
                        + operationUnitService.getClass()
                        + ".execute() returned a bean with resultCode=null");
                logError("Unable to forward to the next action", e, mapping);
                throw e;
            }

            /*
             * The code below performs a decision on what to do based on
             * the value of the "resultCode" property. If the latter value
             * is "success", the service invocation was successful and the
             * operation output document is published as http body.
             */
            if ("success".equals(resultCode)) {

                // The status comes from the context's httpStatusCode, defaulting to 200 when it is
                // missing or not numeric. For example "201" gives 201 and "abc" gives 200.
                response.setStatus(NumberUtils.toInt(BeanHelper.asString(operationContext.get("httpStatusCode")), HttpServletResponse.SC_OK));
                // Any mode other than REST, including an unrecognised one, takes the SOAP branch
                // below.
                ServiceMode serviceMode = ServiceMode.of(operationContext.get("com.cyderex.rtx.WR_SERVICE_MODE"));
                // Attachments are collected once for both branches. An empty array means
                // serializeResponse writes a plain, non-multipart body.
                BlobWithCid[] blobs = getBlobs(operationContext);
                if (ServiceMode.REST == serviceMode) {
                    response.addHeader("Access-Control-Allow-Origin", "*");
                    // REST content type comes from the context and no SOAP version is passed, so a
                    // multipart REST reply gets a main content type built with a null version.
                    ContentType contentType = (ContentType)operationContext.get("wsResponseContentType");
                    Object restDoc = operationContext.get("wsOutputDocument");
                    if (restDoc == null) {
                        throw new ServletException(
                            "Could not find the " + contentType + " document in the operation context, with key " +
                            "com.cyderex.rtx.RTXConstants.WS_OUTPUT_DOC_KEY");
                    }
                    serializeResponse(restDoc, contentType, blobs, gzipResponse, null, response);
                } else {
                    Document soapDoc =
                        (Document) operationContext.get("wsOutputDocument");
                    if (soapDoc == null) {
                        throw new ServletException(
                                "Could not find the SOAP envelope in the operation context, with key " +
                                "com.cyderex.rtx.RTXConstants.WS_OUTPUT_DOC_KEY");
                    }
                    // The SOAP version comes from a request attribute and defaults to SOAP 1.1.
                    // Its content type is used for the body.
                    SoapVersion soapVersion = SoapVersion.of(request.getAttribute("com.cyderex.rtx.SOAP_VERSION"), SoapVersion.SOAP_11);
                    Element root = soapDoc.getRootElement();
                    // The document is rewrapped unless its root is that version's Envelope
                    // element, matched on both local name and namespace. A root such as
                    // "getOrderResponse" therefore ends up inside a fresh Envelope/Body. A null
                    // root yields an envelope with an empty body.
                    if (root == null || !root.getName().equals(soapVersion.envelopeQName.getName())
                        || !soapVersion.namespaceUri.equals(root.getNamespaceURI())) {
                        DocumentFactory docFactory = DocumentFactory.getInstance();
                        soapDoc = docFactory.createDocument();
                        Element soapEnv = SoapDocumentBuilder.addSOAPEnvelope(soapDoc, soapVersion);
                        Element soapBody = SoapDocumentBuilder.addSOAPBody(soapEnv);
                        if (root != null) {
                            WebServicesModel.OperationModel operationModel =
                                (WebServicesModel.OperationModel)operationContext.get("com.cyderex.rtx.WS_OPERATION_MODEL");
                            // RPC/literal keeps the root element itself as the body's child.
                            // Document/literal drops the root and copies each of its child
                            // elements. Any other style leaves the body empty. The operation model
                            // must be in the context whenever the root is non-null.
                            if (SoapBindingStyle.RPC_LITERAL == operationModel.port.soapBindingStyle) {
                                soapBody.add(root.createCopy());
                            } else if (SoapBindingStyle.DOCUMENT_LITERAL == operationModel.port.soapBindingStyle) {
                                for (Iterator i = root.elementIterator(); i.hasNext(); ) {
                                    soapBody.add(((Element)i.next()).createCopy());
                                }
                            }
                        }
                    }
                    serializeResponse(soapDoc, soapVersion.contentType, blobs, gzipResponse, soapVersion, response);
                }
            }

            /*
             * Complete the synchronous transaction according to the
             * result code.
             */
            txHelper.handleTransactionAfterExecution(resultCode, operationHelperService);

            /*
             * Select the forward: "soapFault" on error, otherwise the one
             * named after the result code.
             */
            if ("error".equals(resultCode)) {
                // "error" resolves against the module-wide forwards. Any other code uses the
                // mapping's forward of the same name, which is null when undefined and is logged
                // as a null path.
                forward = (ActionForward) mapping.getModuleConfig().findForwardConfig("soapFault");
            } else {
                forward = mapping.findForward(resultCode);
            }
            /*
             * Log forwarded path.
             */
            if (LOG.isDebugEnabled()) {
                if (forward != null) {
                    logDebug("Forwarding to path " + forward.getPath(), mapping);
                }
                else {
                    logDebug("Forwarding to null path", mapping);
                }
            }

            logDebug("================== Leaving SOAP Response Action ==================", mapping);
            return forward;
        } catch (Exception exc) {
            // The helper gets the exception first so the transaction can be closed, then the
            // original exception is rethrown unchanged.
            txHelper.handleTransactionOnException(exc);
            throw exc;
        }
    }

    /**
     * Dispatches on the document's type: a dom4j Branch goes through XMLUtils and a Jackson
     * JsonNode through JsonDocumentUtils. Without attachments the document is streamed directly.
     * With attachments it is first rendered to a string and written inside a multipart message.
     * Any failure is wrapped in an RTXException.
     */
    private void serializeResponse(Object document, ContentType contentType, BlobWithCid[] blobs, boolean gzip, SoapVersion soapVersion, HttpServletResponse response) throws RTXException{
        try {
            if (ArrayUtils.isEmpty(blobs)) {
                // The plain content type is set only here, because the multipart path sets its own
                // boundary-bearing type.
                response.setContentType(contentType.value);
                if (gzip) {
                    // The writer encodes with the response's character encoding over the gzip
                    // stream. Closing the writer closes the gzip stream, which writes the gzip
                    // trailer; without that close the compressed body would be truncated.
                    GZIPOutputStream gz = new GZIPOutputStream(response.getOutputStream());
                    OutputStreamWriter out = new OutputStreamWriter(gz, response.getCharacterEncoding());
                    if (document instanceof Branch) {
                        XMLUtils.serialize((Branch)document, out);
                    } else if (document instanceof JsonNode) {
                        JsonDocumentUtils.serialize((JsonNode)document, out);
                    }
                    IOUtils.closeQuietly(out);
                } else {
                    if (document instanceof Branch) {
                        XMLUtils.serialize((Branch)document, response.getWriter());
                    } else if (document instanceof JsonNode) {
                        JsonDocumentUtils.serialize((JsonNode)document, response.getWriter());
                    }
                    // Closing the response writer ends the body after serialization.
                    IOUtils.closeQuietly(response.getWriter());
                }
            } else {
                if (document instanceof Branch) {
                    writeMultipartMessage(XMLUtils.toString((Branch)document), contentType, response, blobs, soapVersion, gzip);
                } else if (document instanceof JsonNode) {
                    writeMultipartMessage(JsonDocumentUtils.toString((JsonNode)document), contentType, response, blobs, soapVersion, gzip);
                }
            }
        } catch (Exception e) {
            throw new RTXException("Unable to serialize response", e);
        }
    }

    /**
     * Pairs each attachment blob with the cid at the same index. Non-RTXBLOBData entries are
     * skipped but still consume their index, so alignment with the cid array is kept. A missing or
     * blank cid is derived from the blob. For example, blobs [b0, "x", b2] with cids ["<a>"] give
     * b0 with "<a>" and b2 with a generated id.
     */
    private BlobWithCid[] getBlobs(Map<String, Object> operationContext) {
        List<BlobWithCid> blobs = new ArrayList<BlobWithCid>();
        Object[] blobsArray = BeanHelper.asObjectArray(operationContext
                .get("wsOutputAttachmentBlobs"));
        String[] cidsArray = BeanHelper.asStringArray(operationContext
                .get("wsOutputAttachmentCids"));
        for (int i = 0; i < blobsArray.length; i++) {
            if (blobsArray[i] instanceof RTXBLOBData) {
                String cid = null;
                if (i < cidsArray.length) {
                    cid = cidsArray[i];
                }
                if (StringUtils.isBlank(cid)) {
                    cid = MultipartHelper.getContentId((RTXBLOBData) blobsArray[i]);
                }
                blobs.add(new BlobWithCid((RTXBLOBData) blobsArray[i], cid));
            }
        }
        return blobs.toArray(new BlobWithCid[0]);
    }

    /**
     * Writes a nested multipart body. The outer part with mainBoundary holds the document as part
     * <START>, which the main content type names as the start part. The second outer part is
     * itself a multipart with attachBoundary that holds every blob. Requires a non-empty blobs
     * array, which serializeResponse guarantees by calling this only when blobs is not empty.
     */
    private void writeMultipartMessage(String document,
            ContentType contentType, HttpServletResponse response,
            BlobWithCid[] blobs, SoapVersion soapVersion, boolean gzipResponse)
            throws IOException, RTXException {
        // Two distinct boundaries are needed because the attachment multipart is nested inside a
        // part of the main one.
        String mainBoundary = MultipartHelper.createUniqueBoundary();
        String attachBoundary = MultipartHelper.createUniqueBoundary();

        response.setContentType(MultipartHelper
                .getMainContentType(mainBoundary, "<START>", soapVersion));

        // The gzip wrapper is finished by the closeQuietly at the end, which emits its trailer.
        OutputStream out = gzipResponse? new GZIPOutputStream(response.getOutputStream()) : response.getOutputStream();
        MultipartHelper.writeln(out);
        MultipartHelper.writeln("--" + mainBoundary, out);
        MultipartHelper.writeln("Content-Type: " + contentType.value, out);
        MultipartHelper.writeln("Content-Transfer-Encoding: 8bit", out);
        MultipartHelper.writeln("Content-ID: <START>", out);
        MultipartHelper.writeln(out);
        MultipartHelper.writeln(document, out);

        // The nested part's own headers are derived from the first blob only: its name for the
        // content type, plus its cid and disposition.
        String firstBlobName = blobs[0].blob.getName();
        MultipartHelper.writeln("--" + mainBoundary, out);
        MultipartHelper.writeln("Content-Type: "
                + MultipartHelper.getAttachmentContentType(attachBoundary,
                        firstBlobName), out);
        MultipartHelper.writeln("Content-Transfer-Encoding: binary", out);
        MultipartHelper.writeln("Content-ID: " + blobs[0].cid, out);
        MultipartHelper.writeln("Content-Disposition: "
                + MultipartHelper.getContentDisposition(blobs[0].blob), out);
        MultipartHelper.writeln(out);
        // Each blob part gets a boundary, its cid and disposition, a blank line, the raw file
        // bytes and a line break before the next boundary. The input stream is closed even if the
        // copy fails.
        for (int i = 0; i < blobs.length; i++) {
            RTXBLOBData blob = blobs[i].blob;
            MultipartHelper.writeln("--" + attachBoundary, out);
            MultipartHelper.writeln("Content-ID: " + blobs[i].cid, out);
            MultipartHelper.writeln("Content-Disposition: "
                    + MultipartHelper.getContentDisposition(blob), out);
            MultipartHelper.writeln(out);
            InputStream in = null;
            try {
                in = blob.openFileInputStream();
                IOUtils.copy(in, out);
            } finally {
                IOUtils.closeQuietly(in);
            }
            MultipartHelper.writeln(out);
        }
        // The inner closing delimiter must come before the outer one, because the attachment
        // multipart is nested in the main part.
        MultipartHelper.writeln("--" + attachBoundary + "--", out);

        MultipartHelper.writeln(out);
        MultipartHelper.writeln("--" + mainBoundary + "--", out);
        IOUtils.closeQuietly(out);
    }

    /**
     * Immutable pair of an attachment blob and the Content-ID used for it in the multipart output.
     */
    private final static class BlobWithCid {
        private final RTXBLOBData blob;
        private final String cid;
        public BlobWithCid(RTXBLOBData blob, String cid) {
            this.blob = blob;
            this.cid = cid;
        }
    }
}
