package com.ibm.kc.api;

import com.ibm.kc.toc.Toc;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The table of contents service; the sub-paths are those of TocWriter's TOC_SERVICE_URL. The
 * request parameters <code>locale</code> and <code>cp</code> (the context path of
 * <code>tocpath</code>) are read from the request.
 */
@Produces(MediaType.APPLICATION_JSON)
public interface TocServiceEndpoint {

	@GET
	@Path("fragment/{sourceName}/{fragmentName}")
	List<Toc> getToc(@PathParam("sourceName") String sourceName, @PathParam("fragmentName") String fragmentName);

	@GET
	@Path("fragment/{sourceName}/{fragmentName}/{subId: .+}")
	List<Toc> getToc(@PathParam("sourceName") String sourceName, @PathParam("fragmentName") String fragmentName,
			@PathParam("subId") String subId);

	@GET
	@Path("tocpath/{href: .+}")
	List<Toc> getTocPath(@PathParam("href") String href);

	@GET
	@Path("tocpathById/{sourceName}/{fragmentName}/{subId}")
	List<Toc> getTocPathById(@PathParam("sourceName") String sourceName, @PathParam("fragmentName") String fragmentName,
			@PathParam("subId") String subId);
}
