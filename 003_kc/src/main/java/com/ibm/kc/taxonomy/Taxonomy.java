/*
 * Parses a DITA subject-scheme taxonomy into an in-memory map of Subject objects and serves it
 * through the /taxonomy endpoint. load(File) remembers the file, builds a fresh map with a StAX
 * reader, relinks keyref placeholders to the subjects they reference, and publishes the map only
 * when the closing subjectScheme tag was reached. It then reads the per-locale title files that
 * sit beside it. The file-change callbacks reload the taxonomy, falling back to a classpath copy
 * when the configured file is missing. All state is static and shared by every instance: start
 * registers the config listeners, and stop removes them and clears everything.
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
import com.ibm.kc.utils.Sources;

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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for access taxonomy data
 */
@Path("/taxonomy")
public class Taxonomy
implements TaxonomyServiceEndpoint,
           KCComponent, FileChangeHandler, KCPropertiesChangeListener {

    /**
     * Names returned by attributes(); facets() uses its own fixed list of three names.
     */
    private static final List<String> ATTRS = Arrays.asList(
        "operatingsystem",
        "activity",
        "product",
        "type"
    );

    /**
     * Shared by every parse; the static block gives it DTDEntityResolver so DOCTYPE references in
     * the ditamap resolve through that resolver.
     */
    private static final XMLInputFactory inFactory = XMLInputFactory.newInstance();

    private static final String KC_TAXONOMY = "KC_taxonomy.ditamap";

    private static final String KC_TAXONOMY_NAME = "KC_taxonomy_";

    /**
     * Time of the latest parse attempt; TaxonomyFinder rebuilds its product index whenever its own
     * index time is not later than this.
     */
    private static long LAST_MODIFIED = 0L;

    private static File LOADED_TAXO_FILE = null;

    private static final Logger LOG = LoggerFactory.getLogger(Taxonomy.class);

    private static File PREBUNDLED_TAXO_FILE = null;

    /**
     * Each load builds a complete new map and swaps it in with one set, so subject() and fetch()
     * see either the old map or the new one, never a half-built one. A subject with several key
     * tokens appears once per token among the values.
     */
    private static AtomicReference<Map<String, Subject>> SUBJECTS_REF = new AtomicReference<>();

    /**
     * Keyed by locale; after loadTranslations runs, NO_LOCALE always maps to an empty Properties.
     */
    private static final Map<Locale,Properties> TITLES = new ConcurrentHashMap<>();

    @Context
    private HttpServletRequest request;

    @Context
    private HttpServletResponse response;

    static {
        inFactory.setXMLResolver(DTDEntityResolver.INSTANCE);
        // An empty map before the first load makes subject() return Subject.INVALID instead of
        // failing.
        SUBJECTS_REF.set(new HashMap<String,Subject>());
    }

    public static Collection<String> attributes() {
        return ATTRS;
    }

    public static Map<Locale,Properties> availableLocales() {
        return TITLES;
    }

    public static long getLastModified() {
        return LAST_MODIFIED;
    }

    /**
     * Does nothing for a missing file, and an IOException is only logged, so the previously
     * published taxonomy stays in place. Translations are read only if parsing returns normally.
     */
    public static void load(final File file) {
        if(file.exists()) {
            try{
                LOG.debug("Loading taxonomy file {}", file.getAbsolutePath());
                // Set before parsing so the success log in load(InputStream) can name the file.
                LOADED_TAXO_FILE = file;
                load(new FileInputStream(file));
                loadTranslations(file);
            }catch(final IOException e) {
                LOG.warn("Error loading taxonomy file {}", file.getAbsolutePath());
            }
        }
    }

    //load taxonomy topic titles
    private static void loadTranslations(final File file) {
        // Only this entry and matching files are (re)put; locales loaded earlier whose files have
        // gone stay in TITLES.
        TITLES.put(Locales.NO_LOCALE, new Properties());
        final File parent = file.getParentFile();
        if(parent==null) { return; }
        final File[] files = parent.listFiles();
        if(files==null) { return; }
        // Example: "KC_taxonomy_fr_CA.properties" has prefix length 12, and the first dot gives
        // pos 17, so substring(12, 17) is "fr_CA".
        final int len = KC_TAXONOMY_NAME.length();
        for(final File f: files) {
            final String name = f.getName();
            if(name.endsWith(".properties") && name.startsWith(KC_TAXONOMY_NAME)) {
                // The first dot is used, so "KC_taxonomy_en.v2.properties" yields the locale text
                // "en".
                final int pos = name.indexOf('.');
                final Locale l = Locales.of(name.substring(len, pos));
                final Properties p = new Properties();
                InputStream in = null;
                try{
                    in = Predef.buffer(new FileInputStream(f));
                    p.load(in);
                    TITLES.put(l, p);
                    LOG.debug("Found {} translation for taxonomy.", l);
                }catch(final IOException e) {
                    LOG.warn("Error loading taxonomy translation {}", f);
                }finally{
                    IOUtils.closeQuietly(in);
                }
            }
        }
    }

    /**
     * Walks the stream one event at a time. subjectStack holds the open subjects so that children
     * and othermeta attach to the innermost one. Subjects with no keys get a UUID id, and those
     * with a keyref are replaced afterwards by the subject that the keyref names.
     */
    private static void load(final InputStream in)
    throws IOException {
        final Map<String, Subject> subjects = new HashMap<String, Subject>();
        final Map<String, String> keyrefMap = new HashMap<String, String>();
        final Map<String, Subject> pendingSubjectParents = new HashMap<String, Subject>();
        final Stack<Subject> subjectStack = new Stack<Subject>();
        //skip all child subjects after and included the first duplicated product key
        final Stack<String> keysStack = new Stack<String>();
        String currentFacet = null;
        boolean isComplete = false;

        try{
            final XMLStreamReader reader = inFactory.createXMLStreamReader(in, "UTF-8");
            try{
                // The current event is handled before advancing, so the initial START_DOCUMENT
                // event is examined too.
                while(true) {
                    if(XMLStreamReader.START_ELEMENT == reader.getEventType()) {
                        final String localName = reader.getLocalName();
                        if("subjectdef".equals(localName)) {
                            final String title = reader.getAttributeValue(null, "navtitle");
                            String keys = reader.getAttributeValue(null, "keys");
                            final String keyref = reader.getAttributeValue(null, "keyref");

                            // Inside a skipped subtree, the push only keeps depth so the matching
                            // END_ELEMENT pops here and not subjectStack.
                            if(!keysStack.isEmpty()) {
                                keysStack.push(keys);

                            }else {
                                // A blank keys value becomes a random UUID id. Only a keyref
                                // subject with an open parent is recorded for the relinking pass.
                                if(Strings.isBlank(keys)) {
                                    keys = UUID.randomUUID().toString();
                                    if(keyref!=null && !subjectStack.isEmpty()) {
                                        keyrefMap.put(keys, keyref);
                                        pendingSubjectParents.put(keys, subjectStack.peek());
                                    }
                                }

                                final Subject subject = new Subject(keys.trim(), title);
                                boolean isDuplicated = false;

                                // Splits the id on spaces or commas, so "a b,c" registers a, b and
                                // c to the same subject. If a token already exists, the subject is
                                // marked duplicated, yet its new tokens are still registered: with
                                // "b" already present, "a b" maps "a" to the new subject and
                                // leaves "b" unchanged.
                                for(final String k: subject.id.split("[ ,]")) {
                                    final String tmp = k.trim();
                                    if(tmp.length()!=0) {
                                        if(subjects.containsKey(tmp)) {
                                            LOG.debug("Found a duplicated product key: {} in taxonomy file, its children will be ignored!", tmp);
                                            isDuplicated = true;
                                        } else {
                                            subjects.put(tmp, subject);
                                        }
                                    }
                                }

                                // Top-level subjects are not attached to any parent; the assertion
                                // only runs when the JVM has assertions enabled.
                                if(subjectStack.isEmpty()) {
                                    assert(currentFacet!=null);
                                }else {
                                    if(!isDuplicated && subject.id!=null) {
                                        subject.parents.add(subjectStack.peek());
                                        subjectStack.peek().getItems().add(subject);
                                    }
                                }

                                // A duplicated subject is not pushed, so its children cannot
                                // attach to it. Its id goes on keysStack instead, which switches
                                // the parser into skip mode until its end tag.
                                if(!isDuplicated) {
                                    subjectStack.push(subject);

                                }else {
                                    keysStack.push(subject.getId());
                                }
                            }

                        }else if("attributedef".equals(localName)) {
                            // The facet name is used only for logging and the assertion above.
                            currentFacet = reader.getAttributeValue(null, "name");
                            LOG.debug("Processing facet: {}", currentFacet);

                        }else if("othermeta".equals(localName)) {
                            // Metadata goes to the innermost open subject and is dropped inside a
                            // skipped subtree or outside any subject.
                            if(keysStack.isEmpty() && !subjectStack.isEmpty()) {
                                final String name = reader.getAttributeValue(null, "name");
                                final String content = reader.getAttributeValue(null, "content");

                                if(Strings.isNotBlank(name) && Strings.isNotBlank(content)) {
                                    subjectStack.peek().addMeta(name, content);
                                }
                            }
                        }

                    }else
                    if(XMLStreamReader.END_ELEMENT == reader.getEventType()) {
                        final String localName = reader.getLocalName();
                        if("subjectdef".equals(localName)) {
                            // Checked in the same order as the start branch, so every subjectdef
                            // pops the stack it was pushed to.
                            if(!keysStack.isEmpty()) {
                                keysStack.pop();
                            }else {
                                subjectStack.pop();
                            }

                        }else if("enumerationdef".equals(localName)) {
                            LOG.debug("Leaving facet: {}", currentFacet);
                            currentFacet = null;

                        }else if("subjectScheme".equals(localName)) {
                            // Set only when the root end tag is seen; truncated or malformed input
                            // leaves it false and the parsed map is discarded.
                            isComplete = true;
                        }
                    }
                    // Checks hasNext before next() so the loop ends at END_DOCUMENT without
                    // stepping past it.
                    if(!reader.hasNext()) { break; }
                    reader.next();
                }
            }finally{
                reader.close();
            }
        } catch (final XMLStreamException e) {
            // Parse errors are logged at debug only. The taxonomy is still published if the root
            // end tag had already been read.
            LOG.debug("Filter scheme parse error for "+KC_TAXONOMY, e);

        }finally{
            // Updated whether or not the parse succeeded, which makes TaxonomyFinder reindex
            // against whatever map is current.
            LAST_MODIFIED=System.currentTimeMillis();
            IOUtils.closeQuietly(in);
        }

        LOG.debug("Linking keyref subjects back to their parents.");

        // For each placeholder, this finds the child in its parent's items whose id is the UUID
        // and replaces it in place with the subject registered under the whole keyref string. If
        // that key is absent, the slot becomes null, which the s!=null check tolerates on later
        // passes.
        for(final Map.Entry<String, String> ent: keyrefMap.entrySet()) {
            final Subject parent = pendingSubjectParents.get(ent.getKey());
            final int len = parent.getItems().size();
            for(int i=0; i<len; i++) {
                final Subject s = parent.getItems().get(i);
                if(s!=null && ent.getKey().equals(s.id)) {
                    parent.getItems().set(i, subjects.get(ent.getValue()));
                    break;
                }
            }
        }

        // Publishes the map; the refresh call runs only for a complete parse, after the new map is
        // visible.
        if(isComplete) {
            SUBJECTS_REF.set(subjects);
            if(LOADED_TAXO_FILE != null) {
                LOG.info("Taxonomy reloaded from {}", LOADED_TAXO_FILE.getAbsolutePath());
                LOG.debug("Taxonomy size: {}", SUBJECTS_REF.get().size());
            }

            TaxoTreeWriter.refresh();
        }else {
            LOG.warn("Skip incomplete taxonomy file.");
        }
    }

    /**
     * Clears the subjects, file handles and titles; LAST_MODIFIED is left unchanged.
     */
    public static void reset() {
        SUBJECTS_REF.set(new HashMap<String, Subject>());
        LOADED_TAXO_FILE = null;
        PREBUNDLED_TAXO_FILE = null;
        TITLES.clear();
    }

    /**
     * Never returns null: unknown names, including before any load, yield the Subject.INVALID
     * sentinel.
     */
    public static Subject subject(final String name) {
        final Map<String, Subject> SUBJECTS = SUBJECTS_REF.get();
        final Subject ans = SUBJECTS.get(name);
        return ans != null ? ans : Subject.INVALID;
    }

    /**
     * Returns only the facets present, in the fixed order activity, type, operatingsystem. Each
     * call re-sorts the live shared subjects by replacing their item lists.
     */
    @Override
    public List<Subject> facets() {
        final List<Subject> facets = new ArrayList<>();
        final String[] names = {"activity", "type", "operatingsystem"};
        final Map<String, Subject> SUBJECTS = SUBJECTS_REF.get();

        for(final String name: names) {
            final Subject subject = SUBJECTS.get(name);
            if(subject!=null) {
                sortChildren(subject);
                facets.add(subject);
            }
        }
        return facets;
    }

    /**
     * Responds not-found when no "product" root exists. It then runs the conditional-request check
     * against the product tree's last-modified time and answers not-modified when that check
     * reports no change.
     */
    @Override
    public Map<String, Subject> fetchAll() {
        final Map<String,Subject> subjectMap = fetch();

        if(!subjectMap.containsKey("product")) {
            LOG.error("Cannot find taxonomy or taxonomy invalid.");
            throw new NotFoundException();
        }

        if(com.ibm.common.http.Predef.checkLastModified(request, response, TaxoTreeWriter.getLastModifiedProductTree())) {
            throw new Sources.NotModifiedException();
        }

        return subjectMap;
    }

    public Map<String, Subject> fetch() {
        return SUBJECTS_REF.get();
    }

    @Override
    public void fileAdded(final File file) {
        LOG.info("Taxonomy file {} added.", file.getAbsolutePath());
        load(file);
    }

    @Override
    public void fileDeleted(final File file) {
        // Reloads whatever getObservingFile resolves to, which is the pre-bundled copy when the
        // configured file is gone.
        LOG.info("Taxonomy file {} deleted.", file.getAbsolutePath());
        //load the fall back pre-bundled taxonomy
        load(getObservingFile());
    }

    @Override
    public void fileModified(final File file) {
        LOG.info("Taxonomy file {} modified.", file.getAbsolutePath());
        load(file);
    }

    @Override
    public String[] getKCProperties() {
        return new String[] {
            KCProperties.TAXONOMY_PATH.NAME
        };
    }

    @Override
    public String getName() {
        return null;
    }

    /**
     * Resolution order: the configured path, with KC_taxonomy.ditamap appended for a directory,
     * then the classpath default. The classpath file is looked up once and cached. File(URI)
     * rejects non-file URIs such as jar entries with IllegalArgumentException; that case is
     * logged, leaves the cache null so later calls retry, and returns null.
     */
    @Override
    public File getObservingFile() {
        File file = KCConfig.getAsFile(KCProperties.TAXONOMY_PATH);
        if(file!=null && file.isDirectory()) {
            file = new File(file, KC_TAXONOMY);
        }
        if(file==null || !file.isFile() || !file.exists()) {
            if(PREBUNDLED_TAXO_FILE==null) {
                final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                final URL url = classLoader.getResource(KCProperties.TAXONOMY_PATH.DEFAULT);
                if(url!=null) {
                    try {
                        PREBUNDLED_TAXO_FILE = new File(url.toURI());
                        LOG.debug("Falling back to pre-bundled taxonomy: {}", PREBUNDLED_TAXO_FILE);
                    } catch (final URISyntaxException | IllegalArgumentException e) {
                        LOG.error("Error locating taxonomy file: {}", url);
                    }
                }
            }
            file = PREBUNDLED_TAXO_FILE;
        }

        return file;
    }

    @Override
    public void propertyChanged(final String property) {
        // Only a change to the taxonomy path property re-registers this handler with KCConfig.
        if(KCProperties.TAXONOMY_PATH.NAME.equals(property)) {
            KCConfig.removeFileChangeHandler(this);
            KCConfig.addFileChangeHandler(this);
        }
    }

    /**
     * Sorts depth-first by name. Each level gets a sorted copy assigned to items, so the list
     * object previously held by the subject is not reordered.
     */
    private void sortChildren(final Subject subject) {
        List<Subject> children = subject.getItems();
        if(children==null || children.isEmpty()) {
            return;
        }
        children = new ArrayList<>(children);
        Collections.sort(children, new Comparator<Subject>() {
            @Override
            public int compare(final Subject o1, final Subject o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        subject.items = children;

        for(final Subject child: children) {
            sortChildren(child);
        }
    }

    @Override
    public void start()
    throws Exception {
        // Only registers listeners; no file is parsed here directly.
        KCConfig.addFileChangeHandler(this);
        KCConfig.addKCPropertiesChangeListener(this);
    }

    @Override
    public void stop() throws Exception {
        // Listeners are removed before reset so no callback can reload into the cleared state.
        KCConfig.removeKCPropertiesChangeListener(this);
        KCConfig.removeFileChangeHandler(this);
        Taxonomy.reset();
    }

    /**
     * Maps each subject's old key to its current id, skipping the "product" root and subjects
     * without an old key. Multi-key subjects are visited once per token, but they always write the
     * same pair again.
     */
    public static Map<String, String> getOldProductKeysMappings() {
        final StopWatch sw = new StopWatch();
        sw.start();

        final Map<String, String> productMappings = new HashMap<String, String>();
        for(final Subject subject: SUBJECTS_REF.get().values()) {
            if(subject.getId().equals("product") || !subject.hasOldKey()) {
                continue; //skip the root
            }

            productMappings.put(subject.getOldKey(), subject.getId());
        }

        sw.stop();
        LOG.trace("[Runtime] {} ms",  sw.getTime());

        return productMappings;
    }

}
