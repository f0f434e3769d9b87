/*
 * Builds or incrementally refreshes the Lucene index of one source and locale from the topics its
 * tables of contents reference. It returns early when indexing is stopped, the index path is
 * read-only, or the index is newer than the source. A first TOC walk records each topic href under
 * the source in a WordCounter; a pass over the existing index's keys then updates stale documents
 * and deletes those the counter rejects; a second TOC walk adds documents for new topics. All
 * writes go through one IndexWriter closed at the end.
 */
package com.ibm.kc.lucene;

import com.ibm.common.core.Closure;
import com.ibm.common.core.Strings;
import com.ibm.kc.content.Repository;
import com.ibm.kc.toc.ExtraTocs;
import com.ibm.kc.toc.Toc;
import com.ibm.kc.toc.TocClassificationHelper;
import com.ibm.kc.toc.TocTree;
import com.ibm.kc.toc.TocUtils;
import com.ibm.kc.toc.TocVisitor;
import com.ibm.kc.topic.Topic;
import com.ibm.kc.utils.ProductFamilyHelper;
import com.ibm.kc.utils.WordCounter;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.MapFieldSelector;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum IndexPullByToc {
  INSTANCE;
  private static final Logger LOG = LoggerFactory.getLogger(IndexPullByToc.class);
  private static final FieldSelector FS_TIME = new MapFieldSelector(new String[] { //
        MetaData.modified.name() //
  });
  /**
   * Locale lowercases the language and uppercases the country, so this is pt_PT.
   */
  private static final Locale PORTUGUESE_PORTUGAL = new Locale("pt", "pt");

  /**
   * Mutable holder so the anonymous closures below, which can only capture final locals, can
   * count.
   */
  private class Counter {
    int count = 0;
  }

  public void execute(final Repository repo, Locale originLocale, final String source) throws IOException {
    Locale locale;
    if (!IndexConfig.isRunning()) {
      LOG.info("Index component is not running, skip indexing");
      return;
    }
    // pt_PT is indexed under plain "pt", while pt_BR keeps its own locale.
    if (originLocale.getLanguage().toLowerCase().startsWith(PORTUGUESE_PORTUGAL.getLanguage())
          && originLocale.getCountry().toUpperCase().endsWith(PORTUGUESE_PORTUGAL.getCountry())) {
      locale = new Locale("pt");
    } else {
      locale = originLocale;
    }
    
    if (IndexConfig.isReadOnly()) {
      LOG.info("Index path is read-only, skip indexing for {}_{}.", source, locale);
      return;
    }

    final Directory directory = LuceneKit.getDirectory(source, locale);
    if (IndexReader.indexExists(directory)) {
      long lastIndexed = IndexReader.lastModified(directory);
      // An index modified after the source's last change needs no work; otherwise the directory is
      // touched before rebuilding.
      if (lastIndexed > repo.lastModified(source)) {
        LOG.info("Skip index build/refresh for {}_{}.", source, locale);
        return;
      }
      LuceneKit.touchDirectory(directory);
    }
    LOG.info("Start index build/refresh for {}_{}...", source, locale);

    List<Toc> tocs = new ArrayList<Toc>();
    tocs.addAll(TocTree.loadTocTree(repo, source, locale));
    List<Toc> extraTocs = ExtraTocs.collect(repo, source, locale);
    if (extraTocs != null)
      tocs.addAll(extraTocs);

    /*
     * provide product list as family/product
     */
    String welcomePage = ProductFamilyHelper.getWelcomePageHref(repo, source);
    if (Strings.isNotBlank(welcomePage)) {
      // With a welcome page, all TOCs are nested under one expandable product-family TOC, so both
      // walks start from that single root.
      Toc productFamilyToc = Toc.createExpandableToc(welcomePage, source, source, tocs);
      tocs = new ArrayList<Toc>();
      tocs.add(productFamilyToc);
    }

    final WordCounter wc = new WordCounter();
    new TocVisitor(repo, locale).foreach(new Closure<Toc>() {
      public void execute(Toc toc) {
        String href = toc.getHref();
        if (!Strings.isBlank(href) && href.startsWith(source + '/')) {
          // Normalizing with forward slashes makes "a/./b.html" and "a/b.html" count as the same
          // entry.
          href = FilenameUtils.normalize(href, true);
          wc.found(href);
        }
      }
    }).process(tocs);
    LOG.debug("Found {} topics in {}.", wc.size(), source);

    // One published date is computed for the whole source and stamped into every document built
    // below.
    final long publishedDate = TocUtils.getPublishDate(source, locale, repo, tocs);

    Analyzer analyzer = Analyzers.getAnalyzer(locale);
    IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_35,analyzer);
    config.setRAMBufferSizeMB(50);
    IndexWriter writer = new IndexWriter(directory, config);


    try {
      if (IndexReader.indexExists(directory)) {// Incremental update
        final IndexReader reader = IndexReader.open(directory, true);
        try {
          final Counter nRemoved = new Counter();
          final Counter nUpdated = new Counter();
          String idField = MetaData.key.name();
          new IndexVisitor(directory, idField).foreach(new Closure<TermEnum>() {
            public void execute(TermEnum idIter) {
              String key = idIter.term().text();
              try {

                // A key the counter accepts is still listed in the TOCs and is rewritten only if
                // the topic changed after its indexed modified time; a rejected key is deleted.
                if (wc.remove(key)) {
                  TermDocs docs = reader.termDocs(idIter.term());
                  if (docs.next()) {
                    try {
                      int docId = docs.doc();
                      // FS_TIME loads only the modified field, so the stored document is not read
                      // in full.
                      Document doc = reader.document(docId, FS_TIME);
                      String value = doc.get(MetaData.modified.name());
                      try {
                        long lastIndexed = DateTools.stringToTime(value);
                        Topic topic = Topic.load(key, locale, repo);
                        if (topic != null && topic.lastModified() > lastIndexed) {
                          writer.updateDocument(idIter.term(), LuceneDocBuilder.build(topic, publishedDate));
                          // docFreq counts every document with this key, since updateDocument
                          // replaces them all.
                          nUpdated.count += idIter.docFreq();
                        }

                      } catch (ParseException e) {
                        // An unparsable date leaves the document unchanged.
                        LOG.warn("Invalid 'modified' field '{}' encountered in {}.", value, key);
                        // continue with next one
                      }
                    } finally {
                      IOUtils.closeQuietly(docs);
                    }
                  }
                } else {
                  writer.deleteDocuments(idIter.term());
                  nRemoved.count += idIter.docFreq();
                }
              } catch (IOException e) {
                LOG.warn(e.getMessage(), e); // continue anyway
              }
            }
          });
          LOG.debug("Removed {} obsolete indexes.", nRemoved.count);
          LOG.debug("Updated {} documents in index.", nUpdated.count);
        } finally {
          IOUtils.closeQuietly(reader);
        }
      }

      final TocClassificationHelper helper = new TocClassificationHelper(repo);
      try {
        final Map<String, List<Toc>> bank = new HashMap<String, List<Toc>>();
        final Counter nAdded = new Counter();
        new TocVisitor(repo, locale).foreach(new Closure<Toc>() {
          @Override
          public void execute(Toc toc) {
            // StopCommand aborts the walk; the finally blocks still release the helper and close
            // the writer.
            if (!IndexConfig.isRunning()) {
              throw new TocVisitor.StopCommand();
            }
            String href = toc.getHref();
            // A zero count adds the topic as a new document and clears its bank entry; a positive
            // count only files the TOC under its href in bank; other counts are ignored.
            int count = wc.hit(href);
            if (count > 0) {
              List<Toc> duplicates = bank.get(href);
              if (duplicates == null) {
                duplicates = new ArrayList<Toc>();
                bank.put(href, duplicates);
              }
              duplicates.add(toc);
            } else if (count == 0) {
              Topic topic = Topic.load(toc.getHref(), locale, repo);
              if (topic != null) {
                try {
                  bank.remove(href);
                  Map<String, String> fields = collect(toc, helper);
                  for (Map.Entry<String, String> ent : fields.entrySet()) {
                    topic.add(ent.getKey(), ent.getValue());
                  }
                  writer.addDocument(LuceneDocBuilder.build(topic, publishedDate));
                  nAdded.count++;
                } catch (IOException e) {
                  LOG.warn(e.getMessage(), e); // continue anyway
                }
              }
            }
          }
        }).process(tocs);
        LOG.debug("Added {} topics.", nAdded.count);
      } finally {
        helper.release();
      }

      if (wc.hasMore()) {
        LOG.warn("Detected changes during site map build. The output may not be valid.");
      }
    } finally {
      writer.close();
    }
    directory.close();
  }

  /**
   * An empty map stands in for a missing classification so the caller's loop needs no null check.
   */
  private Map<String, String> collect(Toc toc, TocClassificationHelper helper) {
    Map<String, String> fields = helper.getClassification(toc);
    if (fields == null) {
      fields = Collections.emptyMap();
    }
    return fields;
  }

}
