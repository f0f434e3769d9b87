/*
 * Turns a SourceNotFoundException into a 404 response. For requests whose origin is the KC UI, it
 * also redirects the servlet response to message.jsp, passing the 404 code, the short display type
 * and the request locale, or the JVM default when none is found. A failed redirect is only logged,
 * and the 404 status is returned in every case.
 */
package com.ibm.kc.exceptions;

import com.ibm.kc.KCConstants;
import com.ibm.kc.utils.HttpServletRequestLocaleProvider;
import com.ibm.kc.utils.Request;
import com.ibm.kc.utils.Sources;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class SourceNotFoundExceptionMapper implements ExceptionMapper<Sources.SourceNotFoundException> {
  private static final Logger LOG = LoggerFactory.getLogger(SourceNotFoundExceptionMapper.class);
  @Context HttpServletRequest request;
  @Context HttpServletResponse response;
  
  @Override
  public Response toResponse(Sources.SourceNotFoundException ex) {
    KCConstants.RequestOrigin ro = Request.getRequestOrigin(request);
    if(ro == KCConstants.RequestOrigin.KC_UI) {
      try {
        com.ibm.common.core.Provider<Locale> lp = new HttpServletRequestLocaleProvider(request);
        Locale l = lp.get();
        if(l == null)
	  l = Locale.getDefault();       
        // Example result: "/ctx/message.jsp?msgCode=404&displayType=short&locale=en_US".
        // String.valueOf keeps MessageFormat from applying number formatting to the code.
        response.sendRedirect(
          MessageFormat.format(
	    "{0}/message.jsp?msgCode={1}&displayType={2}&{3}={4}",
	      request.getContextPath(),
	      String.valueOf(Response.Status.NOT_FOUND.getStatusCode()),
	      "short", "locale", l.toString()
	  ));
      } catch (IOException e) {
        LOG.error("Cannot redirect to message.jsp for 404");
      }
    }     
    return Response.status(Response.Status.NOT_FOUND).build();
  }
}
