/*
 * Analyzer that splits text with StandardTokenizer, then applies the standard filter,
 * lower-casing, stop-word removal and Porter stemming, in that order. Lower-casing comes before
 * the stop filter and the stemmer because both match lower-case terms. Without explicit stop words
 * it uses Lucene's English set.
 */
package com.ibm.kc.lucene;

import java.io.IOException;
import java.io.Reader;
import java.util.Set;

import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.PorterStemFilter;
import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.StopwordAnalyzerBase;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

class StanderdStemingAnalyzer extends StopwordAnalyzerBase {

	private static final int DEFAULT_MAX_TOKEN_LENGTH = 255;

	StanderdStemingAnalyzer(Version matchVersion, Set<?> stopWords) {
		super(matchVersion, stopWords);
	}

	StanderdStemingAnalyzer(Version matchVersion) {
		this(matchVersion, StopAnalyzer.ENGLISH_STOP_WORDS_SET);
	}

	@Override
	protected TokenStreamComponents createComponents(String fieldName,
			Reader reader) {
		final StandardTokenizer src = new StandardTokenizer(matchVersion,
				reader);
		// Tokens longer than 255 characters are not emitted as terms.
		src.setMaxTokenLength(DEFAULT_MAX_TOKEN_LENGTH);
		
		TokenStream tok = new StandardFilter(matchVersion, src);
		tok = new LowerCaseFilter(matchVersion, tok);
		tok = new StopFilter(matchVersion, tok, stopwords);
		tok = new PorterStemFilter(tok);
		return new TokenStreamComponents(src, tok) {
			@Override
			protected boolean reset(final Reader reader) throws IOException {
				// When the components are reused for a new Reader, the length limit is set again
				// before the tokenizer is reset.
				src.setMaxTokenLength(DEFAULT_MAX_TOKEN_LENGTH);
				return super.reset(reader);
			}
		};
	}
}
