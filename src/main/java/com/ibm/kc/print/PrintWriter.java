/*
 * Renders a table-of-contents subtree as one printable HTML page for a JAX-RS response. writeTo
 * walks the TOC through visitToc and turns each node that has an href into an Entry. Each Entry
 * carries its dotted section number and can render its topic on demand. A first pass renders every
 * topic's head only to collect its stylesheet links. The page then gets an outline linking to
 * #section anchors, then each topic's body with relative src and href values rewritten against the
 * topic's folder, so each topic is rendered twice.
 */
package com.ibm.kc.print;

import com.ibm.common.Predef;
import com.ibm.common.base.Pair;
import com.ibm.common.core.Closure;
import com.ibm.common.core.Function;
import com.ibm.kc.Instance;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.content.ContentResource;
import com.ibm.kc.content.Repository;
import com.ibm.kc.content.SourceWriter;
import com.ibm.kc.exceptions.KCExceptionWithTranslatedMessage;
import com.ibm.kc.toc.Toc;
import com.ibm.kc.toc.TocVisitor;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.Sources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.WriterOutputStream;
import org.apache.commons.lang.StringUtils;

@Provider
@Produces("text/html")
public class PrintWriter implements MessageBodyWriter<PrintToc> {

    /**
     * Returning -1 tells the JAX-RS runtime that the length is not known before writing.
     */
    @Override
    public long getSize(PrintToc printToc, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Accepts PrintToc and any subclass of it.
        return PrintToc.class.isAssignableFrom(type);
    }

    /**
     * Injected by the JAX-RS runtime; when it is null, the page links a local print.css and
     * baseHref falls back to a fixed content path.
     */
    @Context
    private UriInfo uriInfo;

    @Override
    public void writeTo(PrintToc printToc, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream out) throws IOException {

        final Repository repo = Instance.getRepository();

        final Toc root = printToc.toc;
        // The guessed locale later picks both the language each topic is fetched in and the text
        // direction of the outline.
        final Locale locale = Locales.guess(root.getId());
        final List<Entry> entries = new ArrayList<Entry>();

        // The callback gets the one shared, mutable path stack, so the section id and depth must
        // be read at once rather than kept as a reference.
        visitToc(repo, locale, root, new Closure<Pair<Toc, Stack<Integer>>>() {
            @Override
            public void execute(Pair<Toc, Stack<Integer>> obj) {

                final Toc toc = obj.getFirst();
                if (toc == null) return;

                final Stack<Integer> path = obj.getSecond();
                final String sectionId = StringUtils.join(path, ".");
                final int depth = path.size();
                // A node without an href is still numbered by visitToc but produces no entry, so
                // the outline can skip numbers.
                if (toc.getHref() == null)
                    return;

                entries.add(new Entry() {
                    @Override
                    public String href() {
                        return toc.getHref();
                    }
                    @Override
                    public String title() {
                        return Predef.or(toc.getTitle(), "Topic");
                    }

                    @Override
                    public String section() {
                        return sectionId;
                    }

                    @Override
                    public String toString() {
                        // The indent grows 1em per level; for path [1,2,1] this prints margin-left
                        // 3em and "1.2.1." linking to #section1.2.1.
                        return String.format("<div style=\"margin-left: %dem\"> %s. <a href=\"#section%s\">%s</a></div>", depth, sectionId, sectionId, this.title());
                    }

                    @Override
                    public InputStream openInputStream() throws IOException {

                        if (href() == null) return null;
                        // The first segment is the book key and the rest is the topic path:
                        // prod/topics/a.html#x splits into prod and topics/a.html#x, and the
                        // fragment cut gives topics/a.html. An href with no slash yields null.
                        String[] parts = href().split("/", 2);
                        if (parts.length != 2) {
                            return null;
                        }

                        String topicPath = parts[1].split("#", 2)[0];
                        Sources.Source src;
                        // English or no locale uses the repository's default lookup; any other
                        // language asks for the localized resource.
                        if (locale == Locales.NO_LOCALE || "en".equals(locale.getLanguage()))
                            src = repo.getResource(parts[0], topicPath);
                        else
                            src = repo.getResource(parts[0], topicPath, locale);

                        // The topic is rendered fully into memory, so each call returns a fresh
                        // stream that the caller closes on its own.
                        SourceWriter sourceWriter = new SourceWriter();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        sourceWriter.writeTo(src, null, null, null, null, null, baos);

                        return new ByteArrayInputStream(baos.toByteArray());
                    }
                });
            }
        });

        // The limit counts only entries, that is, nodes with an href, and is checked before any
        // topic is rendered.
        final int maxTopics = KCConfig.getAsInt(KCProperties.PRINT_MAXTOPICS);

        if (entries.size() > maxTopics) {
            throw new KCExceptionWithTranslatedMessage("too_many_topic_for_print_exception", new Object[]{maxTopics});
        }

        // Insertion order is kept and duplicates are dropped, so a stylesheet shared by many
        // topics is linked once, where it was first seen.
        final Set<String> cssEntries = new LinkedHashSet<String>();
        for (Entry ent : entries) {

            InputStream in = null;
            try {
                in = ent.openInputStream();
                // Reads only up to </head> and throws the output away; the handler sees each tag
                // and keeps link hrefs ending in .css.
                Printer.dump(in, null, "</head>", DROPPER, new Printer.TagHandler() {
                    @Override
                    public void handle(String tag, Function<String, String> attributes) {
                        if (("link".equals(tag))) {
                            String href = attributes.apply("href");
                            if ((href != null) && (href.endsWith(".css"))) {
                                cssEntries.add(href);
                            }
                        }
                    }
                });
            } catch (Exception ignore) {
                // A topic that fails here only loses its stylesheets; the body pass below still
                // tries it.
                System.err.print("Error when process " + ent.href() + ":" + ignore.getMessage());
            } finally {
                IOUtils.closeQuietly(in);
            }
        }

        // Encodes as UTF-8 to match the charset declared in the page's meta tag.
        java.io.PrintWriter writer = new java.io.PrintWriter(new OutputStreamWriter(out, UTF8));
        writer.println("<html xml:lang=\"en-us\" xmlns=\"http://www.w3.org/1999/xhtml\">");
        writer.println("<head>");
        if (uriInfo == null) {
            writer.println("<link rel=\"stylesheet\" href=\"print.css\" charset=\"utf-8\" type=\"text/css\">");
        }
        for (String cssEntry : cssEntries) {
            writer.print("<link rel=\"stylesheet\" href=\"");
            writer.print(cssEntry);
            writer.println("\" charset=\"utf-8\" type=\"text/css\">");
        }
        writer.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
        writer.println("<meta content=\"© Copyright IBM Corporation 2013\" name=\"copyright\">");
        writer.println("<meta content=\"© Copyright IBM Corporation 2013\" name=\"DC.Rights.Owner\">");

        writer.println("<meta content=\"public\" name=\"security\">");
        writer.println("<meta content=\"index,follow\" name=\"Robots\">");
        writer.println("<meta content=\"concept\" name=\"DC.Type\">");
        writer.println("<meta content=\"ID Workbench 4.4.4\" name=\"DC.Title\">");
        writer.println("<meta scheme=\"iso8601\" content=\"2013-04-18\" name=\"DC.Date\">");
        writer.println("<meta content=\"XHTML\" name=\"DC.Format\">");
        writer.println("<meta content=\"welcome\" name=\"DC.Identifier\">");
        writer.println("<meta content=\"en-us\" name=\"DC.Language\">");
        writer.println("<meta content=\"ZZ\" name=\"IBM.Country\">");
        writer.println("</head>");
        writer.println("<body onload=\"print()\"><h1>Outline</h1>");
        writer.print("<div id=\"toc_content\" dir=\"");
        // Arabic and Hebrew switch the outline to right-to-left; both he and the older iw code are
        // listed for Hebrew.
        writer.print(RTLLangs.contains(locale.getLanguage()) ? "rtl" : "ltr");
        writer.println("\">");
        for (Entry ent : entries) {
            writer.println(ent.toString());
        }
        writer.println("</div>");

        for (Entry ent : entries) {
            InputStream in = null;
            try {
                in = ent.openInputStream();
                writer.println("<div class='one-topic'>");
                final String sectionId = ent.section();

                // This anchor id must equal the #section target that the outline entry for the
                // same section points to.
                writer.print("<a id=\"section");
                writer.print(sectionId);
                writer.print("\"><!-- --></a>");
                // For href prod/topics/a.html and no UriInfo, this gives
                // /help/api/content/prod/topics/.
                final String baseHref = baseHref(ent.href());

                // Rewrites relative src/href links so they resolve against the topic's base location
                Printer.dump(in, "<body", "</body>", new WriterOutputStream(writer, UTF8), new Function<String, String>() {
                    @Override
                    public String apply(final String fragment) {
                        StringBuilder buf = new StringBuilder();
                        // Group 2 holds the value through its closing quote, so src="img/a.png"
                        // becomes src="/help/api/content/prod/topics/img/a.png".
                        Matcher matcher = PATTERN_LINK.matcher(fragment);
                        int prev = 0;
                        while (matcher.find()){
                            final String match = matcher.group(2);
                            // http and https values are left alone; prev moves only past rewritten
                            // matches, so skipped text is copied by the next append.
                            if ((null != match) && (!match.toLowerCase().startsWith("http://")) && (!match.toLowerCase().startsWith("https://"))){
                                buf.append(fragment.substring(prev, matcher.start(2)));
                                buf.append(baseHref);
                                buf.append(match);
                                prev = matcher.end();
                            }
                        }
                        // Copies whatever follows the last rewritten link, or the whole fragment
                        // when nothing was rewritten.
                        buf.append(fragment.substring(prev));
                        return buf.toString();
                    }
                });

                writer.println("</div>");
            } catch (Exception ignored) {
                System.err.print("Error when process " + ent.href() + ":" + ignored.getMessage());
            } finally {
                IOUtils.closeQuietly(in);
            }

        }
        writer.println("</body>\n</html>");
        // The writer is flushed but not closed, so the response stream stays under the container's
        // control.
        writer.flush();
    }

    private String baseHref(String topicHref) {
        // Keeps everything up to and including the last slash: prod/topics/a.html gives
        // prod/topics/, and an href with no slash gives an empty base.
        String base = topicHref.substring(0, topicHref.lastIndexOf("/") + 1);
        if (uriInfo != null) {
            // Builds an absolute URI under the ContentResource path, so links resolve through the
            // same API that serves topics.
            return uriInfo.getBaseUriBuilder().path(ContentResource.class).path(base).build().toString();
        } else {
            return "/help/api/content/" + base;
        }
    }

    // Walks the TOC, passing each node with its hierarchical section number (e.g. 1.2.3) held in the path stack
    private void visitToc(Repository repo, final Locale locale, Toc root, final Closure<Pair<Toc, Stack<Integer>>> func) {
        final Stack<Integer> path = new Stack<Integer>();
        // The root is section 1 at depth 1.
        path.push(1);

        func.execute(new Pair<Toc, Stack<Integer>>(root, path));
        // Opens the counter for the root's first child, so the children are numbered 1.1, 1.2 and
        // so on.
        path.push(1);

        new TocVisitor(repo, locale)
                .drillDown(new Closure<Toc>() {
                    @Override
                    public void execute(Toc toc) {
                        // A node with children takes the current number, then opens a new level
                        // for them: [1,2] is reported as 1.2 and becomes [1,2,1].
                        func.execute(new Pair<Toc, Stack<Integer>>(toc, path));
                        path.push(1);
                    }
                })
                .drillUp(new Closure<Toc>() {
                    @Override
                    public void execute(Toc toc) {
                        // Drops the finished child level and advances the parent: [1,2,3] becomes
                        // [1,3]. The numbering stays right only if every drillDown is matched by
                        // one drillUp.
                        path.pop();
                        int curr = path.pop();
                        curr++;
                        path.push(curr);
                    }
                })
                .leaf(new Closure<Toc>() {
                    @Override
                    public void execute(Toc toc) {
                        // A leaf takes the current number and moves its sibling counter on:
                        // [1,2,1] reports 1.2.1 and becomes [1,2,2].
                        func.execute(new Pair<Toc, Stack<Integer>>(toc, path));
                        int curr = path.pop();
                        curr++;
                        path.push(curr);
                    }
                })
                .process(root.getItems());
    }

    // Discards all output; used when only scanning topic heads for stylesheet links
    static final OutputStream DROPPER = new OutputStream() {
        // Only write(int) is overridden; the inherited array writes call it byte by byte, so they
        // are discarded too.
        @Override
        public void write(int b) throws IOException {
        }
    };

    /**
     * The match is reluctant up to the first quote, and DOTALL lets a value run across line
     * breaks.
     */
    private static final Pattern PATTERN_LINK = Pattern.compile("(src|href)=\"(.*?\")", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    private static final Charset UTF8 = Charset.forName("UTF-8"); 
    private static final Set<String> RTLLangs = new HashSet<String>(Arrays.asList("ar", "he", "iw"));
}
