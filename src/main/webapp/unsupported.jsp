<%@ page contentType="text/html; charset=UTF-8" import="com.ibm.kc.Messages" %><%@ include file="/WEB-INF/jspf/topic.jspf" %><%--
	What an unsupported browser gets instead of the UI page: the messages of Messages, and a link
	that goes on to the asked-for topic on its own.
--%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>IBM Knowledge Center</title>
<link rel="stylesheet" type="text/css" href="<%= contextPath %>/js/kc/themes/css/globaltopic.css">
</head>
<body>
<h1><%= StringEscapeUtils.escapeHtml(Messages.getMessage(Messages.KEY_UNSUPPORTED_BROWSER_MESSAGE, request.getLocale())) %></h1>
<p><%= StringEscapeUtils.escapeHtml(Messages.getMessage(Messages.KEY_UNSUPPORTED_BROWSER_LIST, request.getLocale())) %></p>
<p><a href="<%= StringEscapeUtils.escapeHtml(topicUrl) %>"><%= StringEscapeUtils.escapeHtml(Messages.getMessage(Messages.KEY_UNSUPPORTED_BROWSER_PROCEED_MESSAGE, request.getLocale())) %></a></p>
</body>
</html>
