package com.ibm.kc.config;

/**
 * Each constant pairs a key with a default, and Property keeps both as strings. Interface fields
 * are implicitly public, static and final, so the final modifier adds nothing and every constant
 * is shared by all users.
 */
public interface KCProperties {
	
	/**
	 * The context root under which all KC URLs are served. The
	 * following entry is used in the kc.properties file:<br/>
	 * {@code context.root=/support/knowledgecenter}<br/>
	 * <p>
	 * When the KC is installed within a different subfolder, the
	 * context root has to be specified accordingly in the kc.properties,
	 * for example: <br/>
	 * {@code context.root=/kc}<br/>
	 */
	final Property CONTEXT_ROOT = new Property("context.root",
			"/support/knowledgecenter");

	final Property TAXONOMY_PATH = new Property("taxonomy.path",
			"KC_taxonomy.ditamap");
	
	/**
	 * Path to the directory containing internal configuration.
	 */
	final Property CONF_PATH = new Property("conf.path", "conf");
	
	final Property DISK_CACHE_PATH = new Property("diskcache.path", "diskcache");
	
	/**
	 * The default is stored as the string "1000". Every integer default here is kept as decimal
	 * text, and its reader has to parse it back.
	 */
	final Property DISK_HASH_MAX_SIZE = new Property("diskhash.max.size", 1000);
	
	final Property DISK_HASH_CHUNK_SIZE = new Property("diskhash.chunk.size", 100000);
	
	/**
	 * Controls how many elements are cached in memory for faster access.
	 */
	final Property DISK_CACHE_MEM_MAX_SIZE = new Property("diskcache.mem.max.size",
			100);

	/**
	 * Controls whether non-cached content should be compressed (zipped) inside the cache. 
	 */
	final Property DISK_CACHE_COMPACT = new Property("diskcache.compact", true);

	/**
	 * path to cached XML DITA files
	 */
	final Property DITA_CACHE_PATH = new Property("ditacache.path", "ditacache");

	/**
	 * Flag whether to enable the simple proxy. The most common values are "off"
	 * or "on".
	 */
	final Property SIMPLE_PROXY = new Property("simpleproxy", "off");

	@ExposeToKCUI
	final Property SAVED_SEARCH_AMOUNT = new Property("savedsearch.amount", 10);

	/**
	 * Configures the search engine used by the KC. Default is the
	 * lucene.local search engine.
	 */
	final Property SEARCHER = new Property("searcher", "lucene.local");

	/**
	 * Controls whether the feedback feature of KC is displayed and used.
	 */
	@ExposeToKCUI
	final Property FEEDBACK = new Property("feedback", "disabled");

	/**
	 * Controls how many comments a user can add to a single topic
	 */
	@ExposeToKCUI
	final Property FEEDBACK_MAX_COMMENTS = new Property(
			"feedback.max.comments", 100);

	final Property CLIENT_UA_CACHE_SIZE = new Property("client.ua.cache.size",
			100);

	/**
	 * Both monitor intervals default to 10 but use separate keys, so either can be changed without
	 * touching the other.
	 */
	final Property KC_MONITOR_INTERVAL = new Property("kc.monitor.interval", 10);

	final Property CONF_MONITOR_INTERVAL = new Property(
			"conf.monitor.interval", 10);

	/**
	 * Maximum number of entries that can be stored in the zip cache. A value of
	 * -1 means "no limit"
	 */
	final Property ZIP_CACHE_SIZE = new Property("zip.cache.size", 100);

	/**
	 * Life time of entries in the zip cache in milliseconds. When entries are
	 * unused for the given amount of milliseconds they are deleted.
	 */
	final Property ZIP_CACHE_LIFE = new Property("zip.cache.life", 600000);

	/**
	 * path to post processed PDF files
	 */
	final Property JOB_STORAGE_PATH = new Property("storage.path", "jobs");

	/**
	 * Maximum number of worker threads for PDF creation.
	 */
	final Property JOB_MAX_WORKERS = new Property("max.workers", 3);

	/**
	 * The maximum amount of time (in milliseconds) until a PDF job (PDF
	 * creation task) is deleted if it has not been accessed.
	 * <p>
	 * Default value is 1 hour.
	 */
	final Property JOB_MAX_AGE = new Property("max.age", Long.toString(3600000L));

	/**
	 * Maximum number of PDF jobs that can be stored in the queue. A value of -1
	 * means unlimited.
	 */
	final Property JOB_MAX_JOBS = new Property("max.jobs", -1);

	/**
	 * Maximum number of jobs (PDF creation tasks) that can be submitted by a
	 * single requester. A value of -1 means unlimited.
	 */
	@ExposeToKCUI
	final Property JOB_MAX_JOBS_PER_USER = new Property("max.jobs.per.user", 1);

	/**
	 * Template used by the PDF generator to create links.
	 */
	final Property JOB_LINK_TEMPLATE = new Property(
			"pdf.kc.link.template",
			"http://localhost:9080/kc/$source/$path");

	/**
	 * Maximum number of topics that can be converted into a PDF.
	 */
	@ExposeToKCUI
	final Property JOB_MAX_TOPIC = new Property("pdf.max.topic",
			Integer.MAX_VALUE);

	/**
	 * Path to internal caches of the Lucene search.
	 */
	final Property INDEX_PATH = new Property("index.path", "index");

	final Property INDEX_WARMER_THRESHOLD = new Property(
			"index.warmer.threshold", 2000);

	/**
	 * Boolean defaults become the text "true" or "false", so a reader comparing strings must match
	 * that lower-case spelling.
	 */
	final Property INDEX_AUTO = new Property("index.auto", true);

	final Property HTML_SEARCH_RESULT_LIMIT = new Property(
			"html.search.result.limit", 500);

	/**
	 * A null literal selects the String constructor, which is the only overload with a reference
	 * parameter. This entry therefore has no default at all, and DEFAULT is null.
	 */
	final Property INDEX_CATALOG = new Property("index.catalog", null);

	/**
	 * Controls how a keyword search is performed. Valid values are "AND",
	 * "OR", "NONE" which represent either a keyword search for "all of the
	 * words" "any of the words", or "the exact phrase".
	 */
	final Property KEYWORD_SEARCH_PATTERN = new Property(
			"keyword.search.pattern", "AND");

	final Property INDEX_CYCLE = new Property("index.cycle", 3600);

	final Property INDEX_MAX_WORKERS = new Property("index.max.workers", 3);

	final Property SITEMAP_PREBUILDER_ENABLED = new Property(
			"sitemap.enabled", false);

	final Property SITEMAP_PREBUILDER_INTERVAL = new Property(
			"sitemap.interval", 720);

	final Property SITEMAP_PATH = new Property("sitemap.path", "sitemaps");

	/**
	 * This is not the same key as sitemap.urlprefix. The two prefixes have different defaults and
	 * are set independently.
	 */
	final Property SITEMAP_KC_URLPREFIX = new Property(
			"kc.urlprefix",
			"http://www.vendor.example/support/knowledgecenter");

	/**
	 * comma separated list of valid URLs
	 */
	final Property KC_VALID_URL = new Property("kc.valid.url", 
			"vendor.example/support/knowledgecenter");

	/**
	 * Canonical server to use for canonical URI values.
	 */
	final Property KC_CANONICAL_SERVER = new Property(
			"kc.canonical.server",
			null);

	final Property SITEMAP_URLPREFIX = new Property(
			"sitemap.urlprefix",
			"http://public.downloads.example/support/knowledgecenter");

	final Property SITEMAP_IC_MAPPING = new Property("sitemap.icmapping", true);

	/**
	 * Maximum number of URLs put into one sitemap.
	 */
	final Property SITEMAP_MAX_URLS = new Property("sitemap.maxurls", 30000);

	/**
	 * Like index.catalog, this defaults to null, so there is no custom search id unless one is
	 * configured.
	 */
	final Property GSEARCHER_CUSTOM_SEARCH_ID = new Property("gsearcher.cx",
			null);

	/**
	 * Whether https should be used or not
	 */
	final Property GSEARCHER_USE_HTTPS = new Property("gsearcher.use_https",
			false);

	/**
	 * Whether only English language Google hits should be returned
	 * (./lang_en) or not (./any)
	 */
	final Property GSEARCHER_USE_ENGLISH_FILTER = new Property(
			"gsearcher.use_english_filter",
			true);

	/**
	 * property to extract the location of the url mapping file
	 */
	final Property GSS_URL_MAPPING = new Property("urlmapping.path",
			"META-INF/urlmapping.properties");

	/**
	 * This is a separate key from gsearcher.cx, with its own null default.
	 */
	final Property GSEARCHER_CUSTOM_SEARCH_ID_RELATED = new Property(
			"gsearcher.cx.related",
			null);

	/**
	 * Unlike the directory defaults above, this is a web path with leading and trailing slashes,
	 * and it is kept exactly as written.
	 */
	final Property IBMDITA_CSSPATH = new Property("ibmdita.csspath",
			"/js/kc/themes/css/ddita/");

	/**
	 * URL offered by the login dialog for a forgotten user id.
	 */
	@ExposeToKCUI
	final Property FORGOTID_URL = new Property("logindlg.forgotid.url",
			"https://www.vendor.example/account/profile/us?page=reghelpdesk");

	/**
	 * URL offered by the login dialog for a forgotten password.
	 */
	@ExposeToKCUI
	final Property FORGOTPASSWORD_URL = new Property(
			"logindlg.forgotpassword.url",
			"https://www.vendor.example/account/profile/us?page=forgot");

	/**
	 * URL offered by the login dialog for registration.
	 */
	@ExposeToKCUI
	final Property REGISTER_URL = new Property("logindlg.register.url",
			"https://www.vendor.example/account/profile/us?page=reg");

	@ExposeToKCUI
	final Property PRIVATE_FEEDBACK_DOMAIN = new Property(
			"private.feedback.domain",
			"http://feedback.internal.example/kcci");

	/**
	 * The name is negative, so the default false means the footer is not disabled.
	 */
	@ExposeToKCUI
	final Property FEEDBACK_FOOTER_DISABLED = new Property(
			"feedback.footer.disabled",
			false);

	@ExposeToKCUI
	final Property SIGN_OUT_DISABLED = new Property("sign.out.disabled", false);

	/**
	 * Whether KC is in development mode or not. Default should be false.
	 */
	@ExposeToKCUI
	final Property DEVELOPMENT = new Property("development", false);

	/**
	 * Unlike the other "disabled" flags, this one defaults to true.
	 */
	@ExposeToKCUI
	final Property INSTRUMENTATION_DISABLED = new Property(
			"instrumentation.disabled",
			true);

	/**
	 * Controls how many collections are scanned by a customization process. A
	 * value of -1 means no limit.
	 */
	final Property COLLECTION_MAX_COLLECTIONS = new Property(
			"collection.max.collections",
			25);

	/**
	 * Controls how many topics within a collection are scanned by a
	 * customization process. A value of -1 means no limit.
	 */
	final Property COLLECTION_MAX_TOPICS = new Property(
			"collection.max.topics",
			100);

	/**
	 * Flag for enabling the contextual index for topics used for the site
	 * search.
	 */
	@ExposeToKCUI
	final Property KC_CI_ENABLED = new Property("kc.ci.enabled", true);

	@ExposeToKCUI
	final Property PRINT_ENABLED = new Property("print.enabled", true);

	/**
	 * This is separate from pdf.max.topic. Printing defaults to a cap of 100, while the PDF limit
	 * defaults to Integer.MAX_VALUE, stored as "2147483647".
	 */
	final Property PRINT_MAXTOPICS = new Property("print.maxtopics", 100);

	/**
	 * The storage path of the KC branding customization files
	 */
	final Property BRANDING_PATH = new Property("branding.path", "branding");

	/**
	 * This is a single comma-separated string. Property keeps it unsplit, so splitting and
	 * trimming are left to the reader.
	 */
	final Property RESERVED_TAXONOMY_KEYS = new Property(
			"reserved.taxonomy.keys",
			"kc,kc_welcome_template,branding");

	/**
	 * This uses the same comma-separated form, and the extensions are listed without a leading
	 * dot.
	 */
	final Property DIRECT_CONTENT_FILE_TYPES = new Property(
			"direct.content.filetypes",
			"xml,swf");

	/**
	 * This has the same default of 43200 as regular.files.cache.maxage, but under its own key, so
	 * content files and regular files can be given different values.
	 */
	final Property CONTENT_FILES_CACHE_MAX_AGE = new Property(
			"content.files.cache.maxage",
			43200);

	final Property REGULAR_FILES_CACHE_MAX_AGE = new Property("regular.files.cache.maxage", 43200);

	/**
	 * The default is null, so the entry has no value unless it is configured.
	 */
	final Property PRODUCTS_RESET_ON_STARTUP = new Property("products.reset.onstartup", null);

	/**
	 * Whether we should use alternative method to detect java.xml migration state
	 */
	final Property JAVA_XML_LOCATION_PATCH = new Property("java.xml.location.patch", false);

	/**
	 * Path to the file containing the mapping from mime type to file extensions
	 */
	final Property MIME_TYPES_PATH = new Property("mimetypes.path", "META-INF/mime.types");

}
