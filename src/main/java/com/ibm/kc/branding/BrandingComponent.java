/*
 * Registers the configured branding directory with the repository as content under the key
 * "branding" once the application reports ready. If the directory is missing or unreadable, only a
 * warning is logged. Any exception from installing is logged rather than rethrown, so startup
 * carries on with default branding. start and stop do nothing.
 */
package com.ibm.kc.branding;

import com.ibm.kc.Instance;
import com.ibm.kc.KCComponent2;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;

import java.io.File;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrandingComponent implements KCComponent2 {
    private static final String KEY = "branding";
    
    private static final Logger LOG = LoggerFactory
            .getLogger(BrandingComponent.class);
    
	@Override
	public String getName() {
		return "Branding";
	}

	@Override
	public void start() throws Exception {
	}

	@Override
	public void ready() throws Exception {
		try {
			File brandingPath = new File(KCConfig.get(KCProperties.BRANDING_PATH));
			if (brandingPath.canRead() && brandingPath.isDirectory()) {			    
			    Properties p = new Properties();
			    Instance.getRepository().installContent(KEY, brandingPath, p, -1L);
			    
			    LOG.info("The branding path at {} is installed as a content.", brandingPath);
		        
			} else {
				LOG.warn("The branding path is not specified or cannot be reached, IBM Knowledge Center will use the default branding.");
			}
		} catch (Exception ex) {
            LOG.error("Error installing the branding path as content.", ex);
		}
		
	}

	@Override
	public void stop() throws Exception {
	}
}
