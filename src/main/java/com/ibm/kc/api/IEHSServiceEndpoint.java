package com.ibm.kc.api;

import com.ibm.kc.iehs.ContextHelp;
import com.ibm.kc.iehs.SearchHits;
import com.ibm.kc.toc.Toc;
import com.ibm.kc.utils.Sources.Source;

import java.util.List;

import javax.ws.rs.Encoded;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Eclipse remote help (IEHS), the protocol of Eclipse's remote infocenter client, under
 * &lt;ctx&gt;/api/help (implemented by HelpResource, @Path("/help")); UIRootServlet forwards the
 * &lt;ctx&gt;/{book}/... aliases here. <code>lang</code> comes as Locale.toString() (en_US). The
 * phrase is passed encoded, as IEHSSearcher decodes it.
 */
public interface IEHSServiceEndpoint {

	@GET
	@Path("{sourceName}/toc")
	List<Toc> getIEHSTocs(@PathParam("sourceName") String sourceName, @QueryParam("lang") String lang);

	@GET
	@Path("{sourceName}/rtopic/{fileName: .+}")
	Source getIEHSResource(@PathParam("sourceName") String sourceName, @PathParam("fileName") String fileName,
			@QueryParam("lang") String lang);

	@GET
	@Path("{sourceName}/search")
	@Produces(MediaType.APPLICATION_XML)
	SearchHits searchIEHS(@PathParam("sourceName") String sourceName, @Encoded @QueryParam("phrase") String phrase,
			@QueryParam("lang") String lang);

	@GET
	@Path("{sourceName}/context")
	@Produces(MediaType.APPLICATION_XML)
	ContextHelp getContextHelp(@PathParam("sourceName") String sourceName, @QueryParam("id") String id,
			@QueryParam("lang") String lang);
}
