/*
 * Iterates over the trimmed pieces of a string separated by one character, starting at a given
 * index; a negative start yields nothing. Repeated separators after a piece are skipped, so
 * ",a,,b," from 0 yields "", "a", "b".
 */
package com.ibm.kc.lucene;

import java.util.Iterator;

final class StringIterator implements Iterator<String> {
	private final String att;
	private final char splitter;

	private int pos;
	private int next;

	StringIterator(String att, char splitter, int start) {
		this.att = att;
		this.splitter = splitter;
		this.pos = start;
		
		// next holds the index of the separator ending the current piece, or -1 if it runs to the
		// end.
		this.next = start >= 0 ? att.indexOf(splitter, start) : -1;
	}

	@Override
	public boolean hasNext() {
		return pos >= 0;
	}

	@Override
	public String next() {
		final String ans = next < 0 ? att.substring(pos).trim() : att.substring(pos,
				next).trim();
		if (next < 0) {
			pos = -1;
		} else {
			pos = next;
			findNextPosition();
		}

		return ans;
	}
	
	private void findNextPosition() {
		while(pos < att.length() && att.charAt(pos) == splitter) {
			pos ++;
		}
		
		if( pos < att.length())
			next = att.indexOf(splitter, pos);
		else {
			next = -1;
			pos = -1;
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
