<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="wr" uri="http://www.cyderex.com/struts/tags" %>
<%-- The model's error page (_model.descr), where PageAction leads when a page cannot be computed. --%>
<% pageContext.setAttribute("com.cyderex.struts.PAGE_CONTEXT", request.getAttribute("com.cyderex.struts.PAGE_CONTEXT")); %>
<wr:response inlineTypes="text/html"/>
<!DOCTYPE html>
<html>
<head>
<title>error</title>
<link rel="stylesheet" href="<wr:resource path="example.css"/>">
</head>
<body>
<p>Sorry, the page could not be shown.</p>
</body>
</html>
