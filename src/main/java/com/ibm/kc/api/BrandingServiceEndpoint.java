package com.ibm.kc.api;

import com.ibm.kc.branding.Brand;

import javax.ws.rs.GET;
import javax.ws.rs.QueryParam;

/**
 * GET &lt;ctx&gt;/api/branding?locale=: the branding of KC (implemented by BrandingResource, @Path("/branding")).
 */
public interface BrandingServiceEndpoint {

	@GET
	Brand getBranding(@QueryParam("locale") String locale);
}
