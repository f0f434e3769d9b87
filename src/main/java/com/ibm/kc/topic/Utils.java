/*
 * Prepares DITA XML streams for parsing and records topic publish dates. normalized peeks at the
 * first BUF_SIZE bytes and returns the buffered stream as is if they already contain a class
 * attribute. Otherwise the stream is decoded as UTF-8 and passed through InjectDTDReader, which
 * writes a DOCTYPE naming a DTD derived from the root element just before that element. The
 * EntityResolver, taken from ServiceLoader or a fallback, only serves to probe whether that DTD
 * resolves. setCacheTopicPublishDate merges a formatted date into a per-source map held in a
 * DiskCache.
 */
package com.ibm.kc.topic;

import com.ibm.common.core.Provider;
import com.ibm.kc.utils.Caches;
import com.ibm.kc.utils.DiskCache;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.ServiceLoader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.input.ReaderInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class Utils {

  private static final Logger LOG = LoggerFactory.getLogger(Utils.class);

  private static final Caches.Cache CACHE = Caches.CacheFactory.get(Utils.class);

  private static EntityResolver ENTITY_RESOLVER;
  static {
    // Only the first service provider is used. The fallback returns null and never throws, so with
    // it every probed DTD counts as resolvable.
    Iterator<EntityResolver> iterator = ServiceLoader.load(EntityResolver.class).iterator();
    if (iterator.hasNext()) {
      ENTITY_RESOLVER = iterator.next();
    } else {
      ENTITY_RESOLVER = new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
          return null;
        }
      };
      LOG.error("No valid EntityResolver is found.");
    }
  }

  private static final DiskCache<Object> DISKCACHE = new DiskCache<Object>();

  /**
   * Reader that inserts a DOCTYPE declaration before the root element
   * when the document does not declare one.
   */
  private static final class InjectDTDReader extends Reader {

    private final EntityResolver resolver;

    private final Reader reader;

    /**
     * Set once a DOCTYPE is seen or the first element has been handled; after that the reader only
     * passes text through.
     */
    private boolean injected = false;

    /**
     * Holds characters read ahead but not yet returned. After injection it holds the DOCTYPE plus
     * the rest of the head until drained, and is then set to null.
     */
    private CharBuffer buffer = null;

    private InjectDTDReader(InputStream in, EntityResolver resolver) {
      this.resolver = resolver;

      try {
        // Input is always decoded as UTF-8, whatever the XML declaration says.
        this.reader = new InputStreamReader(in, DEFAULT_ENCODING);
      } catch (UnsupportedEncodingException e) {
        // Impossible.
        throw new IllegalStateException(e);
      }
    }

    @Override
    public void close() throws IOException {
      // ignore.
    }

    @Override
    public int read(char[] outBuffer, int start, int length) throws IOException {
      if (injected) {
        if (buffer != null) {
          int ans = Math.min(length, buffer.remaining());
          buffer.get(outBuffer, start, ans);
          if (!buffer.hasRemaining()) {
            buffer = null;
          }
          return ans;
        } else {
          // Once injection is done and the buffer is drained, reads go straight to the wrapped
          // reader.
          return reader.read(outBuffer, start, length);
        }
      } else {
        if (buffer == null) {
          buffer = CharBuffer.allocate(BUF_SIZE);
          reader.read(buffer);
          buffer.flip();
        } else if (!buffer.hasRemaining()) {
          buffer.clear();
          reader.read(buffer);
          // Nothing was read into the buffer, so a single read() tells end of input (-1) apart
          // from a read that returned no characters.
          if (buffer.position() == 0) {
            int next = reader.read();
            if (next < 0) {
              return -1;
            } else {
              buffer.append((char) next);
            }
          }
          buffer.flip();
        }

        char ch = buffer.get();
        if (ch != '<') {
          outBuffer[start] = ch;
          int ans = 1;
          // Copies text up to and including the next '<', then steps back one so that '<' starts
          // the next call; buffered 'ab<c' returns 'ab' with a count of 2.
          while (buffer.hasRemaining() && ans < length && ch != '<') {
            outBuffer[start + ans++] = (ch = buffer.get());
          }
          if (ch == '<') {
            buffer.position(buffer.position() - 1);
            ans--;
          }

          return ans;
        } else {
          // Omit unnecessary lookup.
          if (!buffer.hasRemaining()) {
            // A '<' at the end of the buffer is emitted on its own.
            outBuffer[start] = ch;
            return 1;
          }

          ch = buffer.get();

          // '<!' and '<?' open declarations, comments or processing instructions, which are copied
          // through without injecting anything.
          if (ch == '!' || ch == '?') {
            // Tops the buffer up so that 'DOCTYPE' and a following character can be compared.
            if (buffer.remaining() < 9) {
              buffer.compact();
              reader.read(buffer);
              buffer.flip();
            }

            if (buffer.length() >= 9) {
              if (ch == '!') {
                // subSequence counts from the current position, just after '!', so a document's
                // own DOCTYPE switches injection off.
                String flag = buffer.subSequence(0, 7).toString();
                if ("DOCTYPE".equals(flag)) {
                  injected = true;
                }
              }
            }

            outBuffer[start] = '<';
            outBuffer[start + 1] = ch;

            int ans = 2;
            while (buffer.hasRemaining() && ans < length && ch != '<') {
              outBuffer[start + ans++] = (ch = buffer.get());
            }
            if (ch == '<') {
              buffer.position(buffer.position() - 1);
              ans--;
            }
            return ans;
          } else {
            // Anything else is taken as the root element. Letters are collected as its name until
            // a non-letter is reached, so a name is cut at its first digit or hyphen.
            StringBuilder tagBuilder = new StringBuilder();
            while (true) {
              if (!buffer.hasRemaining() || !Character.isLetter(ch) || ch == ' ' || ch == '>') {
                buffer.compact();
                // When the buffer runs out in the middle of a name, it is compacted and refilled
                // until full or at end of input. The scan then resumes while the name is no longer
                // than BUF_SIZE.
                while (buffer.hasRemaining()) {
                  int count = reader.read(buffer);
                  if (count < 0) {
                    break;
                  }
                }
                buffer.flip();

                if (tagBuilder.length() <= BUF_SIZE && Character.isLetter(ch) && ch != ' ' && ch != '>') {
                  continue;
                }

                break;
              } else {
                tagBuilder.append(ch);
                ch = buffer.get();
              }
            }

            final String tag = tagBuilder.toString().trim();
            // Nothing left after the name means the buffer could not hold the name and what
            // follows it, or the input ended.
            if (!buffer.hasRemaining()) {
              throw new IllegalStateException("tag length exceeds limit: " + tag);
            }

            // A root named 'concept' gives concept.dtd and the line <!DOCTYPE concept PUBLIC
            // "concept.dtd" "concept.dtd">; a root named 'dita' uses ibm-ditabase.dtd.
            final String dtd = ("dita".equals(tag) ? "ibm-ditabase.dtd" : tag + ".dtd");
            try {
              // The resolved source is discarded; only an exception from the resolver stops the
              // DOCTYPE from being written.
              resolver.resolveEntity(dtd, dtd);
              String doctype = String.format("<!DOCTYPE %s PUBLIC \"%s\" \"%s\">\n", tag, dtd, dtd);

              buffer.compact().flip();

              // Leaves room for the unread rest plus the DOCTYPE, '<', the name and the
              // terminating character: for 'concept' with 300 characters left that is 300 + 54 + 7
              // + 2 = 363, raised to 512.
              int newLength = Math.max(BUF_SIZE, buffer.remaining() + doctype.length() + tag.length() + 2);
              CharBuffer newBuffer = CharBuffer.allocate(newLength);
              newBuffer.put(doctype).put('<').put(tag).put(ch).put(buffer).flip();
              buffer = newBuffer;
            } catch (Exception e) {
              // Cache it.
              CACHE.get(tag, new Provider<String>() {

                @Override
                public String get() {
                  LOG.debug("failed to find DTD for element '{}'", dtd);

                  return dtd;
                }
              });

              buffer.compact().flip();
              int newLength = Math.max(BUF_SIZE, buffer.remaining() + tag.length() + 2);
              CharBuffer newBuffer = CharBuffer.allocate(newLength);
              newBuffer.put('<').put(tag).put(ch).put(buffer).flip();
              buffer = newBuffer;
            }

            // Set on both paths, so only the first element is ever examined.
            injected = true;
            // Returns no characters on this call; the next call drains the rebuilt buffer.
            return 0;
          }
        }
      }
    }

  }

  private static final String DEFAULT_ENCODING = "UTF-8";

  private static final int BUF_SIZE = 512;

  public static InputStream normalized(InputStream in) throws IOException {
    return normalized(in, ENTITY_RESOLVER);
  }

  public static InputStream normalized(InputStream in, EntityResolver resolver) throws IOException {
    BufferedInputStream bis = new BufferedInputStream(in);

    boolean normalized = false;
    // BufferedInputStream supports mark, so this branch is always taken.
    if (bis.markSupported()) {
      bis.mark(BUF_SIZE);

      byte[] bytes = new byte[BUF_SIZE];
      // One read may return fewer than BUF_SIZE bytes. An empty stream gives an empty head and
      // goes to injectDTD.
      int len = bis.read(bytes);
      String head = len > 0 ? new String(bytes, 0, len, DEFAULT_ENCODING) : "";
      normalized = head.contains("class=\"");

      // Rewinds so the caller receives the stream from its first byte.
      bis.reset();
    }

    return normalized ? bis : injectDTD(bis, resolver);
  }

  private static InputStream injectDTD(InputStream in, EntityResolver resolver) {
    return new ReaderInputStream(new InjectDTDReader(in, resolver), DEFAULT_ENCODING);
  }

  /**
   * Store the publish date of a topic, formatted as 'yyyy-MM-dd', in the disk cached meta map of its source.
   */
  public static void setCacheTopicPublishDate(String sourceName, String topicKey, long publishDate) {
    // The date is formatted in the JVM's default time zone.
    String publishDateStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date(publishDate));
    String cacheKey = new StringBuilder().append(sourceName).append("/")
        .append("meta").toString();
    // A key with no recognisable locale is filed under en_US, giving a property such as
    // en_US.publishdatetopic.
    Locale locale = Locales.guess(topicKey);
    if(locale.equals(Locales.NO_LOCALE)){
      locale = Locale.US;
    }
    StringBuilder propkey = new StringBuilder(locale.toString())
        .append(".publishdatetopic");
    LOG.debug("set cache {}, {}", propkey, publishDateStr);
    Map<String, String> metaMap = null;
    // Keeps the existing entries of the source's meta map and replaces or adds only this locale's
    // date.
    if(DISKCACHE.mappingExist(cacheKey)){
      metaMap = DISKCACHE.getAsMap(cacheKey);
      metaMap.put(propkey.toString(), publishDateStr);
    }else{
      metaMap = new HashMap<String, String>();
      metaMap.put(propkey.toString(), publishDateStr);
    }
    if(metaMap != null){
      // Writes the whole map back under '<sourceName>/meta', the same key built above.
      DISKCACHE.put(new StringBuilder().append(sourceName).append("/").append("meta").toString(), metaMap);
    }
  }
}
