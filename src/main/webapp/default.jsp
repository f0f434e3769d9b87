<%@ page contentType="text/html; charset=UTF-8" import="com.google.gson.Gson, com.ibm.kc.config.KCConfig" %><%@ include file="/WEB-INF/jspf/topic.jspf" %><%--
	The KC UI page. UIRootServlet forwards a browser here and the address stays as the browser asked for
	it: the page shows the topic that the address names, and hands its scripts the settings that
	kc.properties exposes to the UI (KCConfig.getKCUIExposedProperties) as kcSettings.
--%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>IBM Knowledge Center</title>
<style>html, body, #kc-topic { margin: 0; width: 100%; height: 100%; border: 0; display: block; }</style>
<script>var kcSettings = <%= new Gson().toJson(KCConfig.getKCUIExposedProperties()) %>;</script>
</head>
<body>
<iframe id="kc-topic" title="Topic" src="<%= StringEscapeUtils.escapeHtml(topicUrl) %>"></iframe>
</body>
</html>
