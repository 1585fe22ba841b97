<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="java.util.Map, org.apache.commons.lang.StringEscapeUtils" %>
<%@ taglib prefix="wr" uri="http://www.cyderex.com/struts/tags" %>
<%-- The target of page3's form: the values that ln4 brought, and the file that the unit personFile read back. --%>
<%
	Map context = (Map) request.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
	Map file = (Map) context.get("personFile");
	pageContext.setAttribute("com.cyderex.struts.PAGE_CONTEXT", context);
%>
<wr:response inlineTypes="text/html"/>
<!DOCTYPE html>
<html>
<head>
<title>page4</title>
<link rel="stylesheet" href="<wr:resource path="example.css"/>">
</head>
<body>
<p>Name: <%= StringEscapeUtils.escapeHtml((String) context.get("page4.name")) %></p>
<p>Age: <%= StringEscapeUtils.escapeHtml((String) context.get("page4.age")) %></p>
<% if (file != null) { %>
<p>File: <%= StringEscapeUtils.escapeHtml((String) file.get("name")) %>, <%= file.get("size") %> bytes, SHA-256 <%= file.get("digest") %></p>
<% } %>
</body>
</html>
