package com.ibm.kc.utils;

import com.ibm.common.core.Provider;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Tells from the User-Agent of a request what kind of client sent it: a robot (a search engine's
 * crawler), a browser that KC does not support (Internet Explorer 10 and older) or any other client.
 * The answers for the last client.ua.cache.size User-Agents are kept.
 */
public final class Client {

	public static enum AgentSupport {
		ROBOT, UNSUPPORTED, SUPPORTED
	}

	private static final Pattern ROBOT = Pattern.compile("bot|crawl|spider|slurp", Pattern.CASE_INSENSITIVE);

	// Internet Explorer up to 10 says "MSIE"; 11 and Edge do not
	private static final Pattern UNSUPPORTED = Pattern.compile("MSIE ");

	private static final Caches.Cache CACHE = new Caches.LRUCache(Client.class.getName(),
			KCConfig.getAsInt(KCProperties.CLIENT_UA_CACHE_SIZE));

	public static AgentSupport detectClient(HttpServletRequest request) {
		final String userAgent = StringUtils.defaultString(request.getHeader("User-Agent"));
		return CACHE.get(userAgent, new Provider<AgentSupport>() {
			@Override
			public AgentSupport get() {
				if (ROBOT.matcher(userAgent).find()) {
					return AgentSupport.ROBOT;
				}
				if (UNSUPPORTED.matcher(userAgent).find()) {
					return AgentSupport.UNSUPPORTED;
				}
				return AgentSupport.SUPPORTED;
			}
		});
	}

	private Client() {
	}
}
