/*
 * Converts zipped DITA content into an HTML zip in a cache folder when a product is added, deletes
 * that zip when the product is removed, and serves single pages from it. The cache folder is the
 * repository setting CACHE_PATH_NAME, or DEFAULT_CACHE_PATH when that setting is absent.
 * contentAdded, contentRemoved and getHTMLSource all name the zip as that folder plus the product
 * name plus .zip. The three must keep this naming the same, or pages are looked up in a zip that
 * was never written.
 */
package com.ibm.kc.content;

import com.ibm.ditatools.apps.transformer.ddita2xhtml.Application;
import com.ibm.kc.utils.Sources;
import com.ibm.kc.utils.ZipSource;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pre-build ddita content to html. Whose result will be stored as a zip. The
 * name will be the same as content package: html.
 */
public class DditaPreBuilder extends ContentChangeHandler {
    private static final Logger LOG = LoggerFactory
    .getLogger(DditaPreBuilder.class);
    
    /**
     * Repository key whose value, when set, replaces DEFAULT_CACHE_PATH as the cache folder.
     */
    public static final String CACHE_PATH_NAME = "kc:ditacache.path";
    //Cache folder used when no path is configured.
    public static final String DEFAULT_CACHE_PATH = "ditacache";
    /**
     * store dita transform result into a zip file, one product each.
     */
    @Override
    public void contentAdded(String product, Repository repo) {
        String cacheBase = repo.get(CACHE_PATH_NAME, DEFAULT_CACHE_PATH);
        
        // The repository maps each product name to its content location; only values ending in
        // .zip are considered, so unset products and non-zip locations are ignored.
        final String productValue = repo.get(product);
        if (productValue == null || !productValue.endsWith(".zip")){
            return;
        }
        String normalized = FilenameUtils.normalize(productValue);
        File productFile = new File(normalized);
        // Zips without any .dita entry are left alone and get no cached HTML.
        if (!isDitaZip(productFile)) return;
        LOG.debug("Found {} is dita content. Now coverting.", product);
        try {
            String htmlZipPath = FilenameUtils.concat(cacheBase, product + ".zip");
            File htmlZip = new File(htmlZipPath);
            // An existing zip is never rebuilt, so a product is converted once until
            // contentRemoved deletes it; touch creates the empty file, and any missing parent
            // folders, before transform writes to it.
            if (!htmlZip.exists()) {
                FileUtils.touch(htmlZip);
                transform(productFile, htmlZip);
                LOG.debug("Transform {} successed.", product);
            }
        } catch (Exception e) {
            LOG.error("Found error when covert content " + product, e);
            // Deletes the empty or partly written zip so the next contentAdded tries again instead
            // of finding the file present and skipping it.
            FileUtils.deleteQuietly(new File(FilenameUtils.concat(cacheBase, product + ".zip")));
        }
    }

    /**
     * delete zip content
     */
    @Override
    public void contentRemoved(String product, Repository repo) {
        String cacheBase = repo.get(CACHE_PATH_NAME, DEFAULT_CACHE_PATH);
        String htmlZipPath = FilenameUtils.concat(cacheBase, product + ".zip");
        FileUtils.deleteQuietly(new File(htmlZipPath));
    }

    /**
     * Open html version of source from ddita cache
     */
    @SuppressWarnings("null")
    public Sources.Source getHTMLSource(final Sources.Source source, Repository repo) {
        //Replace source key
        String key = source.getKey();
        // Keys have the form product:path; for example prod:guide/intro.dita gives product prod
        // and path guide/intro.html, which is read from cache/prod.zip, while a key without a
        // colon or not naming a .dita file yields InvalidSource.
        int loc = key.indexOf(":");
        if(loc < 0){
            return Sources.InvalidSource.INSTANCE;
        }
        //key should be product:path format
        String product = key.substring(0, loc);
        String path = key.substring(loc + 1);
        if(!path.endsWith(".dita")){
            return Sources.InvalidSource.INSTANCE;
        }
        path = FilenameUtils.removeExtension(path) + ".html";
        //Find product zip in cache
        String cacheBase = repo.get(CACHE_PATH_NAME, DEFAULT_CACHE_PATH);
        String cacheProductPath = FilenameUtils.concat(cacheBase, product) + ".zip";
        return ZipSource.create(new File(cacheProductPath), path);
    }
    
    //Use idwb transform tool kit to transform dita to html
    private void transform(File dditaZip, File htmlZip){
        // Runs the transformer over the whole DITA zip and writes the HTML zip at the given path;
        // no stylesheet file is passed, only the stylesheet path.
        String cssfile = null;
        String csspath = "KC_ROOT/css/";
        Application idwbApp = new Application(null);
        idwbApp.ProcessZIPFile(dditaZip.getAbsolutePath(), htmlZip.getAbsolutePath(), cssfile, csspath);
    }
    
    private boolean isDitaZip(File file){
        // Returns true at the first entry whose name ends in .dita; a missing path, a directory, a
        // zip with no such entry, or one that cannot be read (error logged) gives false.
        if(! file.exists() || !file.isFile()) return false;
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> list = zip.entries();
            while(list.hasMoreElements()){
                ZipEntry ze = list.nextElement();
                if(ze.getName().endsWith(".dita")){
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            LOG.error("Find error when iterate zip", e);
            return false;
        }
        
    }
}
