<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="wr" uri="http://www.cyderex.com/struts/tags" %>
<%-- The model's login page (_model.descr), where PageAction leads a user who may not access a page. --%>
<% pageContext.setAttribute("com.cyderex.struts.PAGE_CONTEXT", request.getAttribute("com.cyderex.struts.PAGE_CONTEXT")); %>
<wr:response inlineTypes="text/html"/>
<!DOCTYPE html>
<html>
<head>
<title>login</title>
<link rel="stylesheet" href="<wr:resource path="example.css"/>">
</head>
<body>
<p>Please log in.</p>
</body>
</html>
