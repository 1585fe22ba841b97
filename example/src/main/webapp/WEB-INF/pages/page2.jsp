<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="wr" uri="http://www.cyderex.com/struts/tags" %>
<%-- Reached from page1 through ln1, or through ln2, which opens page2 as a held sub-context that ln3 closes. --%>
<%
	pageContext.setAttribute("com.cyderex.struts.PAGE_CONTEXT", request.getAttribute("com.cyderex.struts.PAGE_CONTEXT"));
	pageContext.setAttribute("com.cyderex.struts.SIGNER_KEY", request.getAttribute("com.cyderex.struts.SIGNER_KEY"));
%>
<wr:response inlineTypes="text/html"/>
<!DOCTYPE html>
<html>
<head>
<title>page2</title>
<link rel="stylesheet" href="<wr:resource path="example.css"/>">
</head>
<body>
<p>Window: <%= updatedWindowName %></p>
<p>Item: ${pageScope['com.cyderex.struts.PAGE_CONTEXT']['page1.item']}</p>
<script>
var linkInfos = <wr:linkInfos page="page2"/>;
var linkData = <wr:linkData page="page2"/>;
</script>
</body>
</html>
