<%-- The page of RestSummaryAction: the REST services, by service view and port, from the request
     attributes summaryTitle and serviceViews (computed by RestSummaryGenerator). --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,org.apache.commons.lang.StringEscapeUtils" %><%!
	static String h(Object value) {
		return value == null ? "" : StringEscapeUtils.escapeHtml(String.valueOf(value));
	}

	static String names(Object list) {
		StringBuilder sb = new StringBuilder();
		for (Object item : (List) list) {
			sb.append(sb.length() > 0 ? ", " : "").append(((Map) item).get("name"));
			Object type = ((Map) item).get("type");
			if (type != null) sb.append(" (").append(type).append(')');
		}
		return h(sb.length() > 0 ? sb : "-");
	}
%><% String title = h(request.getAttribute("summaryTitle")); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% for (Object sv : (List) request.getAttribute("serviceViews")) { Map serviceView = (Map) sv; %>
<h2><%= h(serviceView.get("name")) %></h2>
<% for (Object p : (List) serviceView.get("ports")) { Map port = (Map) p; %>
<h3><%= h(port.get("name")) %></h3>
<p><%= h(port.get("description")) %></p>
<% for (Object methods : ((Map) port.get("operations")).values()) {
	for (Object o : ((Map) methods).values()) { Map operation = (Map) o; %>
<h4><%= h(operation.get("method")) %> <%= h(operation.get("url")) %></h4>
<p><%= h(operation.get("description")) %></p>
<p>Body: <%= names(operation.get("inputs")) %>; query parameters: <%= names(operation.get("queryParameters")) %>; headers: <%= names(operation.get("headers")) %>; form-data parameters: <%= names(operation.get("formDataParameters")) %></p>
<pre><%= h(operation.get("sampleRequest")) %></pre>
<% for (Object r : (List) operation.get("responses")) { Map res = (Map) r; %>
<h5><%= Boolean.TRUE.equals(res.get("error")) ? "Fault" : "Output" %> <%= h(res.get("name")) %> (<%= h(res.get("statusCode")) %>): <%= names(res.get("outputs")) %></h5>
<pre><%= h(res.get("sample")) %></pre>
<% } } } } } %>
</body>
</html>
