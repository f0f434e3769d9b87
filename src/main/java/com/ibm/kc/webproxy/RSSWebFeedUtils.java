/*
 * Fetches a remote RSS document and turns it into a WebFeed, optionally trimmed to a maximum
 * number of items. download first checks the URL and remote content type through
 * isRemoteContentRss, then reads the body through Proxy and parses it with the shared adapter; the
 * count overload calls it and then applies limitFeedsCount. Failures surface as a
 * KCWebMessageException wrapping a bad-request or not-found error.
 */
package com.ibm.kc.webproxy;

import com.ibm.kc.exceptions.BadRequestException;
import com.ibm.kc.exceptions.KCWebMessageException;
import com.ibm.kc.exceptions.NotFoundException;
import com.ibm.kc.functor.InputStreamAdapter;
import com.ibm.kc.utils.Proxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RSSWebFeedUtils {

	private static final Logger logger = LoggerFactory.getLogger(RSSWebFeedUtils.class);
	/**
	 * One parser instance shared by every download call.
	 */
	private static final InputStreamAdapter<WebFeed> RSS_XML_ADAPTER = new RSSXMLAdapter();
	public static final int WEB_FEED_COUNT_DEFAULT = 5; // (Means: 5 feeds are the default if count parameter is missing/wrong)

	protected static WebFeed download(String url) throws KCWebMessageException {
		if (isRemoteContentRss(url)) {
			InputStream in = null;
			try {
				in = Proxy.getContent(url);
				// A null stream means there is nothing to parse, so it is reported as not found
				// instead of being passed to the adapter.
				if (in == null) {
					logger.error("RSS WebFeed: Remote content not existing");
					throw KCWebMessageException.wrap(new NotFoundException());
				}
				final WebFeed feed = RSS_XML_ADAPTER.adapt(in);
				logger.debug("RSS WebFeed: Downloaded- '{}' RSS feeds", feed.getItems().size());
				return feed;
			} catch (final IOException e) {
				logger.error("RSS WebFeed: IOException", e);
				throw KCWebMessageException.wrap(new NotFoundException());
			} finally {
				// Closing in finally releases the stream whether parsing succeeds or throws; a
				// close failure is ignored so it cannot replace the result.
				if (in != null) {
					try {
						in.close();
					} catch (final IOException e) { // can't do much about this one
					}
				}
			}
		} else {
			logger.error("RSS WebFeed: The server cannot process the request : remote URL content is not RSS !");
			throw KCWebMessageException.wrap(new BadRequestException("rss_invalid_content"));
		}
	}

	protected static WebFeed download(final String url, int count) throws KCWebMessageException {
		final WebFeed rssFeed = download(url);
		// A count of zero or less falls back to the default, e.g. count -3 becomes 5.
		if (count<=0) {
			logger.warn("RSS WebFeed: Desired RSS FEED count value: '{}', using default count: '{}'", count, WEB_FEED_COUNT_DEFAULT);
			count = WEB_FEED_COUNT_DEFAULT;
		}
		limitFeedsCount(count, rssFeed);
		return rssFeed;
	}

	protected static void limitFeedsCount(int count, WebFeed feed) {
		if (feed!=null && feed.getItems()!=null && count>0) {
			List<WebFeedItem> items = feed.getItems();
			// subList keeps the first count items in feed order, e.g. 12 items with count 5 keeps
			// items 0 to 4; a shorter list is left as is.
			if (items!=null && items.size()>count)
				feed.setItems(items.subList(0, count));	
			logger.info("RSS WebFeed: Returning- '{}' RSS feeds", feed.getItems().size());
		}
	}

	protected static boolean isRemoteContentRss(final String url) throws KCWebMessageException {
		// A blank URL is rejected as a missing parameter and a malformed one as invalid, both
		// before any remote request.
		if (StringUtils.isNotBlank(url)) {
			if (UrlValidator.getInstance().isValid(url)) {
				try {
					String mime = Proxy.getContentType(url);
					logger.info("Remote: {}, content type : '{}'", url, mime);
					// Parameters after the type are dropped, e.g. "text/xml; charset=UTF-8"
					// becomes "text/xml" before comparison.
					if (mime.contains(";"))
						mime = mime.split(";")[0];
					if (mime.equals("application/xml") 
							|| mime.equals("text/xml") 
							|| mime.equals("application/rss+xml")) // supported content mime-types
						return true;						
				} catch (IOException e) {
					logger.error("RSS WebFeed: IOException", e);
				}
				// An I/O failure or any other type yields false, which download reports as an
				// rss_invalid_content bad request.
				return false;
			} else {
				logger.error("RSS WebFeed: The server cannot process the request : invalid parameter (url: '{}') syntax", url);
				throw KCWebMessageException.wrap(new BadRequestException("rss_invalid_url"));
			}
		} else {
			logger.error("RSS WebFeed: The server cannot process the request : Required Parameter Missing / Unable to identify parameter");
			throw KCWebMessageException.wrap(new BadRequestException("rss_missing_param"));
		}
	}

}
