package com.ibm.kc.api;

import com.ibm.kc.search.SearchResult;

import javax.ws.rs.Encoded;
import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * GET &lt;ctx&gt;/api/search: full-text search of the installed books (implemented by Searcher,
 * @Path("/search")). The query is passed encoded, as Searcher decodes it.
 */
public interface SearchServiceEndpoint {

	/**
	 * start and size are primitive ints, so when either parameter is omitted the implementation
	 * receives 0.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	SearchResult search(@Encoded @QueryParam("query") String query, @QueryParam("start") int start,
			@QueryParam("size") int size, @QueryParam("locale") String locale, @QueryParam("scope") String scope,
			@QueryParam("product") String product, @QueryParam("os") String os, @QueryParam("task") String task,
			@QueryParam("type") String type, @QueryParam("fromDate") String fromDate, @QueryParam("toDate") String toDate);
}
