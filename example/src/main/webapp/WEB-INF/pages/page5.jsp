<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="wr" uri="http://www.cyderex.com/struts/tags" %>
<%-- A page that the model protects (CheckPermission): only a logged-in user whose group may access it sees it. --%>
<% pageContext.setAttribute("com.cyderex.struts.PAGE_CONTEXT", request.getAttribute("com.cyderex.struts.PAGE_CONTEXT")); %>
<wr:response inlineTypes="text/html"/>
<!DOCTYPE html>
<html>
<head>
<title>page5</title>
<link rel="stylesheet" href="<wr:resource path="example.css"/>">
</head>
<body>
<p>Members only.</p>
</body>
</html>
