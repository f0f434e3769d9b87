/*
 * Walks the terms of one field of a Lucene index in order, handing the positioned TermEnum to a
 * closure. Each call opens its own read-only reader, does nothing if no index exists, and stops
 * after the field's last term or once IndexConfig reports the component is not running.
 */
package com.ibm.kc.lucene;

import com.ibm.common.core.Closure;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.store.Directory;

class IndexVisitor {
  private final Term idTerm;
  private final Directory directory;

  // TODO transform to Iterable
  public IndexVisitor(Directory directory, String idField) {
    this.directory = directory;
    this.idTerm = new Term(idField);
  }

  public void foreach(Closure<TermEnum> handler) throws IOException {
    if (!IndexReader.indexExists(directory)) {
      return;
    }
    IndexReader reader = IndexReader.open(directory, true);
    try {
      // A Term with only a field sorts before all its values, so the enum starts at the field's
      // first term; handlers must not advance it.
      TermEnum idIter = reader.terms(idTerm);
      try {
        for (;;) {
          if (idIter.term() != null) {
            if (!idIter.term().field().equals(idTerm.field())) {
              break;
            }
            handler.execute(idIter);
          }

          if (!idIter.next() || !IndexConfig.isRunning()) {
            break;
          }
        }

      } finally {
        IOUtils.closeQuietly(idIter);
      }
    } finally {
      IOUtils.closeQuietly(reader);
    }
  }

}
