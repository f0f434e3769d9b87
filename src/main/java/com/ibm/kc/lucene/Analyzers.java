/*
 * Maps a locale to a Lucene analyzer, with the table built once in the static block. Each analyzer
 * is a per-field wrapper. The content field uses a language analyzer built with a null or empty
 * stop-word set, the listed metadata fields use whitespace or simple tokenizing, and every other
 * field uses the default-constructed language analyzer. A locale missing from the table is
 * resolved by walking Locales.fallback until it reaches a mapped locale or null; null yields the
 * default pair built on StanderdStemingAnalyzer.
 */
package com.ibm.kc.lucene;

import com.ibm.kc.utils.Locales;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.analysis.br.BrazilianAnalyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.cz.CzechAnalyzer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.el.GreekAnalyzer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.nl.DutchAnalyzer;
import org.apache.lucene.analysis.ru.RussianAnalyzer;
import org.apache.lucene.util.Version;

final class Analyzers {

    private static final Map<Locale, Analyzer> analyzers;
    private static final Analyzer defaultAnalyzer;

    static {
        // The default pair uses the LUCENE_29 version constant, while the language analyzers below
        // use LUCENE_35.
        Analyzer compatibleAnalyzer = new StanderdStemingAnalyzer(Version.LUCENE_29);
        Analyzer compatibleFulltextAnalyzer = new StanderdStemingAnalyzer(
                Version.LUCENE_29, Collections.<String>emptySet());

        defaultAnalyzer = getAnalyzer(compatibleAnalyzer,
                compatibleFulltextAnalyzer);

        analyzers = new HashMap<Locale, Analyzer>();
        // Keys are language-only locales, and Locale equality includes the country, so a locale
        // such as pt_BR does not match here directly and goes through Locales.fallback instead.
        analyzers.put(new Locale("pt", "", ""), getAnalyzer(
                new BrazilianAnalyzer(Version.LUCENE_35),
                new BrazilianAnalyzer(Version.LUCENE_35, (Set) null)));
        // Japanese, Korean and Chinese each get their own CJKAnalyzer pair, which splits CJK text
        // into overlapping two-character tokens instead of relying on word boundaries.
        analyzers.put(
                Locale.JAPANESE,
                getAnalyzer(new CJKAnalyzer(Version.LUCENE_35), new CJKAnalyzer(
                        Version.LUCENE_35, (Set) null)));
        analyzers.put(
                Locale.KOREAN,
                getAnalyzer(new CJKAnalyzer(Version.LUCENE_35), new CJKAnalyzer(
                        Version.LUCENE_35, (Set) null)));
        analyzers.put(
                Locale.CHINESE,
                getAnalyzer(new CJKAnalyzer(Version.LUCENE_35), new CJKAnalyzer(
                        Version.LUCENE_35, (Set) null)));
        // Czech and Dutch pass an empty set rather than null as the content analyzer's stop words.
        analyzers.put(new Locale("cs", "", ""), getAnalyzer(
                new CzechAnalyzer(Version.LUCENE_35),
                new CzechAnalyzer(Version.LUCENE_35, Collections.<String>emptySet())));
        analyzers.put(
                Locale.GERMAN,
                getAnalyzer(new GermanAnalyzer(Version.LUCENE_35),
                        new GermanAnalyzer(Version.LUCENE_35, (Set) null)));
        analyzers.put(
                new Locale("el", "", ""),
                getAnalyzer(new GreekAnalyzer(Version.LUCENE_35), new GreekAnalyzer(
                        Version.LUCENE_35, (Set) null)));
        analyzers.put(
                Locale.FRENCH,
                getAnalyzer(new FrenchAnalyzer(Version.LUCENE_35), new FrenchAnalyzer(
                        Version.LUCENE_35, (Set) null)));
        analyzers.put(new Locale("nl", "", ""), getAnalyzer(
                new DutchAnalyzer(Version.LUCENE_35),
                new DutchAnalyzer(Version.LUCENE_35, Collections.<String>emptySet())));
        analyzers.put(
                new Locale("ru", "", ""),
                getAnalyzer(new RussianAnalyzer(Version.LUCENE_35), new RussianAnalyzer(
                        Version.LUCENE_35, (Set) null)));
    }

    /**
     * The base analyzer covers every field not named in the map. modified uses SimpleAnalyzer,
     * which keeps only runs of letters and lowercases them. product, activity, type,
     * operatingsystem and scope are split on whitespace only, so Linux x86 becomes the tokens
     * Linux and x86 with case kept.
     */
    private static Analyzer getAnalyzer(Analyzer baseAnalyzer,
                                        Analyzer fullTextAnalyzer) {
        Map<String, Analyzer> map = new HashMap<String, Analyzer>();
        map.put(MetaData.content.name(), fullTextAnalyzer);
        map.put(MetaData.modified.name(), new SimpleAnalyzer(Version.LUCENE_35));
        map.put(MetaData.product.name(), new WhitespaceAnalyzer(
                Version.LUCENE_35));
        map.put(MetaData.activity.name(), new WhitespaceAnalyzer(
                Version.LUCENE_35));
        map.put(MetaData.type.name(),
                new WhitespaceAnalyzer(Version.LUCENE_35));
        map.put(MetaData.operatingsystem.name(), new WhitespaceAnalyzer(
                Version.LUCENE_35));
        map.put(MetaData.scope.name(),
                new WhitespaceAnalyzer(Version.LUCENE_35));
        return new PerFieldAnalyzerWrapper(baseAnalyzer, map);
    }

    /**
     * Null gives the default. A locale missing from the table recurses on
     * Locales.fallback(locale), so the call returns only once fallback reaches a mapped locale or
     * null.
     */
    public static Analyzer getAnalyzer(Locale locale) {
        if (locale == null)
            return defaultAnalyzer;

        if (analyzers.containsKey(locale)) {
            return analyzers.get(locale);
        } else {
            return getAnalyzer(Locales.fallback(locale));
        }
    }
}
