package com.ibm.kc.api;

import com.ibm.kc.taxonomy.Subject;

import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The taxonomy service: the tree of installed products and the facets. Both answers are
 * localised with the request parameter <code>locale</code>.
 */
public interface TaxonomyServiceEndpoint {

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	Map<String, Subject> fetchAll();

	@GET
	@Path("facets")
	@Produces(MediaType.APPLICATION_JSON)
	List<Subject> facets();
}
