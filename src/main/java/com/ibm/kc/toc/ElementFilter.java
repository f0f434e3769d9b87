/*
 * A stream filter that hides each element the predicate matches, together with its whole subtree,
 * by counting the nesting depth inside the hidden element.
 */
package com.ibm.kc.toc;

import com.ibm.common.core.Predicate;

import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLStreamReader;

class ElementFilter implements StreamFilter {
	private final Predicate<XMLStreamReader> predicate;
	private int depth = 0;

	private ElementFilter(Predicate<XMLStreamReader> predicate) {
		this.predicate = predicate;
	}

	public static StreamFilter create(Predicate<XMLStreamReader> predicate) {
		return new ElementFilter(predicate);
	}

	@Override
	public boolean accept(XMLStreamReader reader) {
		switch (reader.getEventType()) {
		case XMLStreamReader.START_ELEMENT:
			if (depth > 0) {
				depth++;
			} else if (predicate.fit(reader)) {
				depth = 1;
			}
			break;
		case XMLStreamReader.END_ELEMENT:
			if (depth > 0) {
				depth--;
				// Returning false here also hides the matched element's own end tag, because depth
				// drops from 1 to 0 before the return.
				return false;
			}
		default:
			break;
		}

		// Text and other events inside a hidden subtree are rejected while depth is above zero.
		return depth == 0;
	}
}
