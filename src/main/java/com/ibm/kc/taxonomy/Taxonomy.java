/*
 * Parses a subject-scheme XML map with a StAX reader into a flat map from each subject key to a
 * Subject, wiring parent and child links as nested subjectdef elements open and close. A parse is
 * published to SUBJECTS_REF only if the closing subjectScheme tag was reached, so a truncated or
 * broken file leaves the previous taxonomy in place. Translations come from
 * KC_taxonomy_<locale>.properties files beside the map. Reloads come from file-change and
 * property-change callbacks, with a bundled resource as fallback. All state is static, so every
 * instance shares one taxonomy.
 */
package com.ibm.kc.taxonomy;

import com.ibm.common.Predef;
import com.ibm.common.core.Strings;
import com.ibm.kc.KCComponent;
import com.ibm.kc.api.TaxonomyServiceEndpoint;
import com.ibm.kc.config.FileChangeHandler;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.config.KCPropertiesChangeListener;
import com.ibm.kc.exceptions.NotFoundException;
import com.ibm.kc.publish.DTDEntityResolver;
import com.ibm.kc.utils.Locales;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.Path;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Taxonomy management
 *
 */
@Path("/taxonomy")
public class Taxonomy implements TaxonomyServiceEndpoint, KCComponent, FileChangeHandler, KCPropertiesChangeListener {
  private static final List<String> ATTRS = Arrays.asList("operatingsystem", "activity", "product", "type");
  private static final XMLInputFactory inFactory = XMLInputFactory.newInstance();
  private static final String KC_TAXONOMY = "KC_taxonomy.ditamap";
  private static final String KC_TAXONOMY_NAME = "KC_taxonomy_";
  /**
   * Set in a finally block after every stream parse, whether it fails or not, so it records the
   * time of the last parse attempt rather than the file's own timestamp; TaxonomyFinder re-indexes
   * when its last index time is not newer than this.
   */
  private static long LAST_MODIFIED = 0;
  private static File LOADED_TAXO_FILE = null;
  private static final Logger LOG = LoggerFactory.getLogger(Taxonomy.class);
  private static File PREBUNDLED_TAXO_FILE = null;
  /**
   * The whole map is swapped in one set call, so readers see either the old or the new taxonomy
   * and never a half-built one.
   */
  private static AtomicReference<Map<String, Subject>> SUBJECTS_REF = new AtomicReference<Map<String, Subject>>();
  private static final Map<Locale, Properties> TITLES = new ConcurrentHashMap<Locale, Properties>();

  static {
    // The shared factory resolves DTD entities through DTDEntityResolver, so the map's DOCTYPE is
    // handled by that resolver for every parse.
    inFactory.setXMLResolver(DTDEntityResolver.INSTANCE);
    SUBJECTS_REF.set(new HashMap<String, Subject>());
  }

  public static Collection<String> attributes() {
    return ATTRS;
  }

  /**
   * Returns a map of all the locales for which translations are available and their values.
   */
  public static Map<Locale, Properties> availableLocales() {
    return TITLES;
  }

  /**
   * Returns the date of the most recent taxonomy update.
   */
  public static long getLastModified() {
    return LAST_MODIFIED;
  }

  /**
   * Loads Taxonomy from the given file.
   *
   * @param file
   */
  public static void load(File file) {
    // A null or missing file is a no-op, so the current taxonomy stays loaded.
    if (file == null || !file.exists()) {
      return;
    }
    try {
      LOG.info("Loading taxonomy file {}", file.getAbsolutePath());
      // Recorded before parsing so the reload log line can name the file; it stays set even if the
      // parse turns out incomplete.
      LOADED_TAXO_FILE = file;
      load(new FileInputStream(file));
      // Translations are reloaded even when the parse above was incomplete and not published.
      loadTranslations(file);
    } catch (IOException e) {
      LOG.info("Error loading taxonomy file {}", file.getAbsolutePath());
    }
  }

  /**
   * Loads translations for the locales that exist as properties filenames in the
   * parent directory of the given file.
   *
   * @see #load(File)
   * @param file
   */
  private static void loadTranslations(File file) {
    // TITLES is not cleared here, so locales found beside an earlier file stay until reset() runs.
    TITLES.put(Locales.NO_LOCALE, new Properties());
    File parent = file.getParentFile();
    if (parent == null) {
      return;
    }
    File[] files = parent.listFiles();
    if (files == null) {
      return;
    }
    int len = KC_TAXONOMY_NAME.length();
    for (File f : files) {
      String name = f.getName();
      if (name.endsWith(".properties") && name.startsWith(KC_TAXONOMY_NAME)) {
        // The locale is the text between the prefix and the first dot: for
        // KC_taxonomy_fr.properties, len is 12 and pos is 14, giving "fr".
        int pos = name.indexOf('.');
        Locale l = Locales.of(name.substring(len, pos));
        Properties p = new Properties();
        InputStream in = null;
        try {
          in = Predef.buffer(new FileInputStream(f));
          p.load(in);
          TITLES.put(l, p);
          LOG.info("Found {} translation for taxonomy.", l);
        } catch (IOException e) {
          LOG.warn("Error loading taxonomy translation {}", f);
        } finally {
          IOUtils.closeQuietly(in);
        }
      }
    }
  }

  /**
   * Loads Taxonomy from the given stream.
   *
   * @param in
   * @throws IOException
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static void load(InputStream in) throws IOException {
    // subjectStack holds the open subjects that are being kept. keysStack is non-empty only inside
    // a duplicate subject's subtree, and while it is, nested subjectdefs are only counted so that
    // their end tags pop the right stack.
    Map<String, Subject> subjects = new HashMap<String, Subject>();
    Map<String, String> keyrefMap = new HashMap<String, String>();
    Map<String, Subject> pendingSubjectParents = new HashMap<String, Subject>();
    Stack<Subject> subjectStack = new Stack<Subject>();
    Stack<String> keysStack = new Stack<String>();
    String currentFacet = null;
    boolean isComplete = false;
    try {
      try {
        XMLStreamReader reader = inFactory.createXMLStreamReader(in, "UTF-8");
        try {
          while (true) {
            // The current event is handled before next() is called, so the first event is also
            // examined; the loop ends when hasNext() is false.
            if (XMLStreamConstants.START_ELEMENT == reader.getEventType()) {
              String localName = reader.getLocalName();
              if ("subjectdef".equals(localName)) {
                String title = reader.getAttributeValue(null, "navtitle");
                String keys = reader.getAttributeValue(null, "keys");
                String keyref = reader.getAttributeValue(null, "keyref");
                // Inside a skipped duplicate subtree, the key is pushed only to keep start and end
                // tags balanced; no Subject is built.
                if (!keysStack.isEmpty()) {
                  keysStack.push(keys);
                } else {
                  // A subjectdef with blank keys gets a random UUID as its id. If it also has a
                  // keyref and a parent, it is a placeholder that the keyref pass below swaps for
                  // the referenced subject.
                  if (Strings.isBlank(keys)) {
                    // The keys is missing, using a generated
                    keys = UUID.randomUUID().toString();
                    if (keyref != null && !subjectStack.isEmpty()) {
                      keyrefMap.put(keys, keyref);
                      pendingSubjectParents.put(keys, subjectStack.peek());
                    }
                  }
                  Subject subject = new Subject(keys.trim(), title);

                  boolean isDuplicated = false;
                  // An id may hold several keys split on spaces or commas; "a b" registers one
                  // Subject under both "a" and "b". If any key is already taken, the subject is
                  // treated as a duplicate, but its other, new keys are still registered.
                  String[] ks = subject.id.split("[ ,]");
                  for (String k : ks) {
                    String tmp = k.trim();
                    if (tmp.length() == 0) {
                      continue;
                    }
                    if (subjects.containsKey(tmp)) {
                      LOG.warn("Found a duplicated product key: {} in taxonomy file, its children will be ignored!", tmp);
                      isDuplicated = true;
                      continue;
                    } else {
                      subjects.put(tmp, subject);
                    }
                  }

                  // link to parents unless
                  // - root
                  // - duplicated entries
                  if (subjectStack.isEmpty()) {
                    // Checked only when the JVM runs with assertions enabled; a top-level
                    // subjectdef is expected inside an attributedef.
                    assert (null != currentFacet);
                  } else if (!isDuplicated && subject.id != null) {
                    subject.parents.add(subjectStack.peek());
                    subjectStack.peek().getItems().add(subject);
                  }
                  // A duplicate goes onto keysStack instead, so its children are skipped and its
                  // end tag pops keysStack.
                  if (!isDuplicated) {
                    subjectStack.push(subject);
                  } else {
                    keysStack.push(subject.getId());
                  }
                }
              } else if ("attributedef".equals(localName)) {
                currentFacet = reader.getAttributeValue(null, "name");
                LOG.debug("Processing facet: {}", currentFacet);
              } else if ("othermeta".equals(localName) && keysStack.isEmpty() && !subjectStack.isEmpty()) {
                String name = reader.getAttributeValue(null, "name");
                String content = reader.getAttributeValue(null, "content");
                if ((Strings.isNotBlank(name)) && (Strings.isNotBlank(content))) {
                  subjectStack.peek().addMeta(name, content);
                }
              }
            } else if (XMLStreamConstants.END_ELEMENT == reader.getEventType()) {

              String localName = reader.getLocalName();
              if ("subjectdef".equals(localName)) {
                if (!keysStack.isEmpty()) {
                  keysStack.pop();
                } else {
                  subjectStack.pop();
                }
              } else if ("enumerationdef".equals(localName)) {
                LOG.debug("Leaving facet: {}", currentFacet);
                currentFacet = null;
              } else if ("subjectScheme".equals(localName)) {
                isComplete = true;
              }
            }
            if (!reader.hasNext()) {
              break;
            }
            reader.next();
          }
        } finally {
          reader.close();
        }
      } finally {
        // Runs even when parsing throws, so the timestamp advances even if nothing is published.
        LAST_MODIFIED = System.currentTimeMillis();
        IOUtils.closeQuietly(in);
      }
    } catch (XMLStreamException e) {
      LOG.debug("Filter scheme parse error for " + KC_TAXONOMY, e);
    }
    LOG.debug("Linking keyref subjects back to their parents.");
    // Each placeholder is found among its parent's children by its generated id and replaced in
    // place by the subject registered under its keyref. The placeholder itself stays in subjects
    // under its UUID.
    for (Map.Entry<String, String> ent : keyrefMap.entrySet()) {
      Subject parent = pendingSubjectParents.get(ent.getKey());
      int len = parent.getItems().size();
      for (int i = 0; i < len; i++) {
        Subject s = parent.getItems().get(i);
        if ((s != null) && (ent.getKey().equals(s.id))) {
          parent.getItems().set(i, subjects.get(ent.getValue()));
          break;
        }
      }
    }
    // TaxoTreeWriter is refreshed only after the new map is visible through SUBJECTS_REF.
    if (isComplete) {
      SUBJECTS_REF.set(subjects);
      if (LOADED_TAXO_FILE != null) {
        LOG.info("Taxonomy reloaded from {}", LOADED_TAXO_FILE.getAbsolutePath());
        LOG.info("Taxonomy size: {}", SUBJECTS_REF.get().size());
      }
      TaxoTreeWriter.refresh();
    } else {
      LOG.warn("Skip incomplete taxonomy file.");
    }
  }

  /**
   * Resets the taxonomy state.
   */
  public static void reset() {
    // Clears the taxonomy, the cached fallback file and all translations; LAST_MODIFIED is left
    // unchanged.
    SUBJECTS_REF.set(new HashMap<String, Subject>());
    LOADED_TAXO_FILE = null;
    PREBUNDLED_TAXO_FILE = null;
    TITLES.clear();
  }

  /**
   * Returns the subject with the particular ID The subject returned is the cached instance, so should be cloned if
   * modification operations are expected to be performed on it.
   */
  public static Subject subject(String name) {
    Map<String, Subject> subjects = SUBJECTS_REF.get();
    Subject ans = subjects.get(name);
    // Unknown names return the Subject.INVALID sentinel rather than null, and callers compare
    // against it.
    return (ans != null) ? ans : Subject.INVALID;
  }

  /**
   * Returns the facets that exist, in the fixed order activity, type, operatingsystem. Sorting
   * changes the shared cached subjects, so the published tree stays sorted for every reader
   * afterwards.
   */
  public List<Subject> facets() {
    List<Subject> facets = new ArrayList<Subject>();
    String[] names = { "activity", "type", "operatingsystem" };
    Map<String, Subject> subjects = SUBJECTS_REF.get();
    for (String name : names) {
      Subject subject = subjects.get(name);
      if (subject != null) {
        sortChildren(subject);
        facets.add(subject);
      }
    }
    return facets;
  }

  public Map<String, Subject> fetchAll() {
    Map<String, Subject> subjectMap = fetch();
    // A map without a "product" subject counts as missing, even when other facets are present.
    if (!subjectMap.containsKey("product")) {
      LOG.error("Cannot find taxonomy or taxonomy invalid.");
      throw new NotFoundException();
    }
    return subjectMap;
  }

  public Map<String, Subject> fetch() {
    return SUBJECTS_REF.get();
  }

  public void fileAdded(File file) {
    LOG.info("Taxonomy file {} added.", file.getAbsolutePath());
    load(file);
  }

  public void fileDeleted(File file) {
    LOG.info("Taxonomy file {} deleted.", file.getAbsolutePath());
    // The deleted file is not reused; the reload goes through the normal lookup, which can fall
    // back to the bundled taxonomy.
    load(getObservingFile());
  }

  public void fileModified(File file) {
    LOG.info("Taxonomy file {} modified.", file.getAbsolutePath());
    load(file);
  }

  public String[] getKCProperties() {
    return new String[] { KCProperties.TAXONOMY_PATH.NAME };
  }

  public String getName() {
    return null;
  }

  /**
   * Lookup order: the configured path; KC_taxonomy.ditamap inside it if the path is a directory;
   * otherwise the bundled default resource. That resource is resolved once and cached. A resource
   * that File cannot represent, such as one inside a jar, is logged and gives null, which load
   * treats as a no-op.
   */
  public File getObservingFile() {
    File file = KCConfig.getAsFile(KCProperties.TAXONOMY_PATH);
    // check if directory and load what's inside
    if ((file != null) && file.isDirectory()) {
      file = new File(file, KC_TAXONOMY);
    }
    if ((file == null) || !file.isFile() || !file.exists()) {
      // attempt pre-bundled taxonomy
      if (PREBUNDLED_TAXO_FILE == null) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        URL url = classLoader.getResource(KCProperties.TAXONOMY_PATH.DEFAULT);
        if (url != null) {
          try {
            PREBUNDLED_TAXO_FILE = new File(url.toURI());
            LOG.info("Falling back to pre-bundled taxonomy: {}", PREBUNDLED_TAXO_FILE);
          } catch (URISyntaxException | IllegalArgumentException e) {
            LOG.error("Error locating taxonomy file: {}", url);
          }
        }
      }
      file = PREBUNDLED_TAXO_FILE;
    }
    return file;
  }

  public void propertyChanged(String property) {
    if (KCProperties.TAXONOMY_PATH.NAME.equals(property)) {
      // The handler is removed and then added back so that it is registered once, before the
      // taxonomy is reloaded from the new path.
      KCConfig.removeFileChangeHandler(this);
      KCConfig.addFileChangeHandler(this);
      load(getObservingFile());
    }
  }

  /**
   * Sorts the taxonomy children of the given subject in ascending order.
   *
   * @param subject
   */
  private void sortChildren(Subject subject) {
    List<Subject> children = subject.getItems();
    if ((children != null) && !children.isEmpty()) {
      children = new ArrayList<Subject>(children);
      Collections.sort(children, new Comparator<Subject>() {
        public int compare(Subject o1, Subject o2) {
          return o1.getName().compareTo(o2.getName());
        }
      });
      // The subject's item list is replaced by a sorted copy, and the same is done recursively
      // down the subtree.
      subject.items = children;
      for (Subject child : children) {
        sortChildren(child);
      }
    }
  }

  /**
   * The taxonomy is loaded before the listeners are registered.
   */
  public void start() throws Exception {
    load(getObservingFile());
    KCConfig.addFileChangeHandler(this);
    KCConfig.addKCPropertiesChangeListener(this);
  }

  /**
   * reset() clears static state shared by every Taxonomy instance, not just this one.
   */
  public void stop() throws Exception {
    KCConfig.removeKCPropertiesChangeListener(this);
    KCConfig.removeFileChangeHandler(this);
    reset();
  }

  /**
   * Builds a map from each subject's old key to its current id, skipping the "product" root and
   * subjects without an old key. A subject registered under several keys is visited once per key,
   * but it writes the same entry each time.
   */
  public static Map<String, String> getOldProductKeysMappings() {
    final StopWatch sw = new StopWatch();
    sw.start();

    final Map<String, String> productMappings = new HashMap<String, String>();
    for (final Subject subject : SUBJECTS_REF.get().values()) {
      if (subject.getId().equals("product") || !subject.hasOldKey()) {
        continue; //skip the root
      }

      productMappings.put(subject.getOldKey(), subject.getId());
    }

    sw.stop();
    LOG.trace("[Runtime] {} ms", sw.getTime());

    return productMappings;
  }
}
