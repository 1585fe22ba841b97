<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="wr" uri="http://www.cyderex.com/struts/tags" %>
<%@ taglib prefix="html" uri="http://struts.apache.org/tags-html" %>
<%@ taglib prefix="bean" uri="http://struts.apache.org/tags-bean" %>
<%-- The form of the unit personForm in page3FormBean, submitted through its link ln4 (to page4); the messages of its rules' errors come back here. --%>
<% pageContext.setAttribute("com.cyderex.struts.PAGE_CONTEXT", request.getAttribute("com.cyderex.struts.PAGE_CONTEXT")); %>
<wr:response inlineTypes="text/html"/>
<!DOCTYPE html>
<html>
<head>
<title>page3</title>
<link rel="stylesheet" href="<wr:resource path="example.css"/>">
</head>
<body>
<html:messages id="error"><p class="error"><bean:write name="error"/></p></html:messages>
<html:form action="/page3" enctype="multipart/form-data">
<input type="hidden" name="link" value="ln4">
<p>Name: <html:text property="name"/></p>
<p>Age: <html:text property="age"/></p>
<p>File: <html:file property="upload"/></p>
<p><html:submit value="Send"/></p>
</html:form>
</body>
</html>
