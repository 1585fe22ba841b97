<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="wr" uri="http://www.cyderex.com/struts/tags" %>
<%-- The tags read the page context that PageAction computed, and the signer of the link data, from the page scope. --%>
<%
	pageContext.setAttribute("com.cyderex.struts.PAGE_CONTEXT", request.getAttribute("com.cyderex.struts.PAGE_CONTEXT"));
	pageContext.setAttribute("com.cyderex.struts.SIGNER_KEY", request.getAttribute("com.cyderex.struts.SIGNER_KEY"));
%>
<wr:response inlineTypes="text/html"/>
<!DOCTYPE html>
<html>
<head>
<title>page1</title>
<link rel="stylesheet" href="<wr:resource path="example.css"/>">
</head>
<body>
<wr:collectScripts var="scripts">
<p>Window: <%= updatedWindowName %></p>
<p>Item given: ${pageScope['com.cyderex.struts.PAGE_CONTEXT']['com.cyderex.rtx.CONDITIONS'].itemGiven.value}</p>
<a href="#" onclick="alert(JSON.stringify(linkData)); return false">Link data of ln1</a>
<script>
var linkInfos = <wr:linkInfos page="page1"/>;
var linkData = <wr:linkData page="page1"/>;
</script>
</wr:collectScripts>
<script>${scripts}</script>
</body>
</html>
