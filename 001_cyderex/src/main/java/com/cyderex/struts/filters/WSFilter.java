/*
 * Routes REST-style web-service requests to action URLs. doFilter splits the servlet path into
 * port and resource segments and finds the port in the web-services model held by the servlet
 * context's RTX manager. It then either answers an OPTIONS preflight with the allowed methods, or
 * forwards to "/<operation id><extension>" with query and path parameters renamed under the
 * operation id. computeAllowedMethods and getCorrespondingOperationModel share one key scheme: a
 * candidate key "METHOD|segment|..." built from the request, with segments replaced by the
 * template's "{...}" placeholders, then looked up on the port. Action URLs and paths matching no
 * port pass down the chain unchanged, and init must run first because doFilter reads the servlet
 * context through the stored config.
 */
package com.cyderex.struts.filters;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.ws.WebServicesModel.OperationModel;
import com.cyderex.rtx.ws.WebServicesModel.PortModel;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.Requests;
import com.cyderex.struts.UriBuilder;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Filter used to forward restful requests to CydeRex actions following
 * restful conventions, used for ws only
 * 
 */
public class WSFilter implements Filter {

	private static final String PATH_SEP = "/";
	/**
	 * Requests whose URI already contains this extension count as action calls and are passed
	 * through. It is also the forward extension when the context sets none.
	 */
	private static final String ACTION_EXTENSION = ".do";
	private FilterConfig fc;
	/**
	 * Candidate methods for OPTIONS answers, and the header lists them in this order. OPTIONS
	 * itself is never listed.
	 */
	private static final String[] ALLOWED_METHODS = {"GET", "POST", "PUT", "DELETE"};

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (request instanceof HttpServletRequest) {
			HttpServletRequest req = (HttpServletRequest) request;
			// Action URLs are left to the chain, and only extensionless paths are mapped.
			if (!req.getRequestURI().contains(ACTION_EXTENSION)) {
				try {
					ServletContext servletContext = fc.getServletContext();
					RTXManager rtx = (RTXManager) servletContext.getAttribute("com.cyderex.struts.RTX");
					WSService wss = WSService.get(rtx);
					// StringUtils.split drops empty tokens, so "/ws/shop/users/42" gives [ws,
					// shop, users, 42]. The first two name the port, and the rest name the
					// resource and its path parameters.
					String[] split = StringUtils.split(((HttpServletRequest) request).getServletPath(), PATH_SEP);
					// At least one segment past the port is required, and shorter paths fall
					// through to the chain.
					if (split.length > 2) {
						PortModel port = wss.getWebServicesModel().getPortByPath(split[0] + PATH_SEP + split[1]);
						if (port != null) {
							// Preflight is answered here with Allow and CORS headers and no body,
							// without calling the chain.
							if ("OPTIONS".equals(((HttpServletRequest) request).getMethod())) {
								String allowedMethods = computeAllowedMethods(port, split);
								((HttpServletResponse) response).addHeader("Allow", allowedMethods);
								((HttpServletResponse) response).addHeader("Access-Control-Allow-Origin", "*");
								((HttpServletResponse) response).addHeader("Access-Control-Allow-Methods", allowedMethods);
								((HttpServletResponse) response).addHeader("Access-Control-Allow-Headers", "accept,content-type");
								return;
							} else {
								OperationModel op = getCorrespondingOperationModel(((HttpServletRequest) request).getMethod(), split, port);
								if (op == null) {
									// ServletException is an Exception, so the catch below wraps
									// this one and callers see "Unable to process request" with
									// this as its cause.
									throw new ServletException("The requested service doesn't exist");
								}
								String urlExt = StringUtils.defaultIfEmpty((String) servletContext.getAttribute("com.cyderex.struts.URL_EXT_KEY"), ACTION_EXTENSION);
								UriBuilder uriBuilder = Requests.newUriBuilder(req);
								uriBuilder.setPath(PATH_SEP + op.id + urlExt);
								String queryString = req.getQueryString();
								if (!StringUtils.isBlank(queryString)) {
									HttpRequestHelper hrh = (HttpRequestHelper) servletContext.getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
									Map<?, ?> queryParams = hrh.extractQueryParameters(queryString);
									for (Entry<?, ?> entry : queryParams.entrySet()) {
										// Each query parameter is renamed "<op id>.<name>", so
										// ?q=x for operation "find" becomes find.q=x.
										uriBuilder.addParameter(op.id + '.' + entry.getKey(), entry.getValue());
									}
								}
								if (split.length > 3) {
									List<String> pars = op.pathParameters;
									if (!pars.isEmpty()) {
										for (int i = 0; i < pars.size(); i++) {
											// Path parameter values sit at every other segment
											// from index 3. For [ws, shop, users, 42, orders, 7]
											// the first declared parameter gets 42 and the second
											// gets 7, and missing trailing segments leave
											// parameters unset.
											int idx = 3 + i * 2;
											if (split.length > idx) {
												String parValue = split[idx];
												uriBuilder.addParameter(op.id + '.' + pars.get(i), parValue);
											}
										}
									}
								}
								// This is a server-side forward, so the action produces the
								// response and the chain is not called.
								RequestDispatcher requestDispatcher = request.getRequestDispatcher(PATH_SEP + uriBuilder.build());
								requestDispatcher.forward(request, response);
								return;
							}
						}
					}
				} catch (Exception e) {
					throw new ServletException("Unable to process request", e);
				}
			}
		}
		chain.doFilter(request, response);
	}

	/* builds the comma separated list of HTTP methods having an operation matching the requested path */
	private String computeAllowedMethods(PortModel port, String[] split) {
		// Collects output like ",GET,PUT", and the leading comma is dropped at the end.
		StringBuilder header = new StringBuilder();
		for (String method : ALLOWED_METHODS) {
			StringBuilder path = new StringBuilder().append(method);
			for (OperationModel operation : port.getOperations()) {
				String operationKey = operation.key;
				// Operation keys are "|"-separated, and the loop skips token 0. Tokens from index
				// 1 align with request segments from index 2.
				String[] operationKeyTokens = operationKey.split("\\|");
				boolean triggered = true;
				for (int i = 2; i < split.length; i++) {
					// If the request has more segments than this template has tokens, the template
					// cannot match and triggered becomes false.
					if (i < operationKeyTokens.length + 1) {
						// A "{...}" token is a placeholder, so the candidate takes the token
						// itself instead of the request value. For example, template
						// GET|users|{id} and segments users/42 give "GET|users|{id}".
						if (operationKeyTokens[i - 1].contains("{")) {
							path.append('|').append(operationKeyTokens[i - 1]);
						} else {
							path.append('|').append(split[i]);
						}
					} else {
						triggered = false;
					}
				}
				if (port.getOperationByKey(path.toString()) != null && triggered) {
					header.append(',').append(method);
					// One matching operation is enough, so each method appears at most once.
					break;
				} else if (port.getOperationByKey(path.append('|').append(operationKeyTokens[operationKeyTokens.length - 1]).toString()) != null && triggered) {
					// The second lookup appended the template's last token, so a request one
					// segment short can match a template such as GET|users|{id} for
					// /ws/shop/users. It counts only if that last token is a placeholder.
					if (operationKeyTokens[operationKeyTokens.length - 1].contains("{")) {
						header.append(',').append(method);
						break;
					}
				}
				path = new StringBuilder().append(method);
			}
		}
		if (header.length() == 0) {
			// When no method matched, null is returned, and doFilter passes it to the header calls
			// as is.
			return null;
		}
		return header.toString().substring(1);
	}

	/**
	 * Uses the same candidate-key scheme with the request's own method and returns the first hit
	 * in getOperations order, or null. The iterated operation only shapes the key, so the returned
	 * model is whatever the port maps that key to and need not be the iterated one.
	 */
	private OperationModel getCorrespondingOperationModel(String method, String[] split, PortModel port) {
		StringBuilder path = new StringBuilder().append(method);
		for (OperationModel operation : port.getOperations()) {
			String operationKey = operation.key;
			String[] operationKeyTokens = operationKey.split("\\|");
			boolean triggered = true;
			for (int i = 2; i < split.length; i++) {
				if (i < operationKeyTokens.length + 1) {
					if (operationKeyTokens[i - 1].contains("{")) {
						path.append('|').append(operationKeyTokens[i - 1]);
					} else {
						path.append('|').append(split[i]);
					}
				} else {
					triggered = false;
				}
			}
			if (triggered) {
				if (port.getOperationByKey(path.toString()) != null && triggered) {
					return port.getOperationByKey(path.toString());
				} else if (port.getOperationByKey(path.append('|').append(operationKeyTokens[operationKeyTokens.length - 1]).toString()) != null && triggered) {
					if (operationKeyTokens[operationKeyTokens.length - 1].contains("{")) {
						return port.getOperationByKey(path.toString());
					}
				}
			}
			// Reset so the next template starts again from the bare method.
			path = new StringBuilder().append(method);
		}
		return null;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// Stored for doFilter, which reads the servlet context through it on every request.
		fc = filterConfig;
	}

}
