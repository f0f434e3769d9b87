<%--
	The UI page for development=true with the cookie kc_source=uncompressed. The page has no
	compressed sources, so it is default.jsp itself.
--%><%@ include file="/default.jsp" %>
