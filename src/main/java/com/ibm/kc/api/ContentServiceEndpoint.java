package com.ibm.kc.api;

import com.ibm.kc.utils.Sources.Source;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

/**
 * The content service: the files of the installed books, and redirects to their welcome pages.
 * Sources are written by SourceWriter, which sets their Content-Type.
 */
public interface ContentServiceEndpoint {

	Source getResource(String sourceName, String fileName);

	@GET
	@Path("{sourceName}")
	Source getWelcomePage(@PathParam("sourceName") String sourceName, @QueryParam("locale") String locale);

	@GET
	@Path("{sourceName}/{fileName: .+}")
	Source getResource(@PathParam("sourceName") String sourceName, @PathParam("fileName") String fileName,
			@QueryParam("locale") String locale);

	@GET
	@Path("nl/{locale}/{sourceName}/{fileName: .+}")
	Source getResourceNL(@PathParam("locale") String locale, @PathParam("sourceName") String sourceName,
			@PathParam("fileName") String fileName);

	@GET
	@Path("nl/{locale}/{sourceName}")
	Source getWelcomePageNL(@PathParam("sourceName") String sourceName, @PathParam("locale") String locale);
}
