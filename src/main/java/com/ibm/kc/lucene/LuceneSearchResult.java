/*
 * Holds one page of search hits together with the number of matches and the offset of the first
 * hit in the page.
 */
package com.ibm.kc.lucene;

import com.ibm.kc.lucene.SearchService.SearchResult;
import com.ibm.kc.lucene.SearchService.Searchable;

import java.util.Collections;
import java.util.List;

class LuceneSearchResult implements SearchResult {
	private final List<Searchable> result;
	private final int total;
	private final int start;

	/**
	 * For a plain list, the total is the list size and the start is 0.
	 */
	public LuceneSearchResult(List<Searchable> result) {
		this(result, result.size(), 0);
	}

	/**
	 * The total can exceed result.size(); e.g. ten hits starting at 20 out of 250 matches.
	 */
	public LuceneSearchResult(List<Searchable> result, int total, int start) {
		this.result = result;
		this.total = total;
		this.start = start;
	}

	public final List<Searchable> getResult() {
		return this.result;
	}

	public final int size() {
		return getResult().size();
	}

	public final Searchable get(int index) {
		return getResult().get(index);
	}

	public static SearchResult emptyResult() {
		return new LuceneSearchResult(Collections.<Searchable> emptyList());
	}

	public final boolean isEmpty() {
		return getResult().isEmpty();
	}

	@Override
	public int total() {
		return total;
	}

	@Override
	public int start() {
		return start;
	}
}
