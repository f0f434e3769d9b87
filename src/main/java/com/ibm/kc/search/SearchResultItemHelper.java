package com.ibm.kc.search;

import com.ibm.common.core.Strings;
import com.ibm.kc.Instance;
import com.ibm.kc.content.Repository;
import com.ibm.kc.taxonomy.Subject;
import com.ibm.kc.taxonomy.Taxonomy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns the stored fields of a hit into the values of a {@link SearchResultItem}.
 */
public final class SearchResultItemHelper {

    private SearchResultItemHelper() {
    }

    /**
     * The title on one line, without surrounding blanks.
     */
    public static String normalizeTitle( String title ) {
        return StringUtils.normalizeSpace( title );
    }

    /**
     * The installed books among the given keys, with their taxonomy titles
     * (the key for a book that the taxonomy does not list).
     */
    public static List<TaxonomySubject> getInstalledProducts( List<String> keys ) {
        List<TaxonomySubject> products = new ArrayList<TaxonomySubject>();
        Repository repo = Instance.getRepository();
        for ( String key : keys ) {
            if ( repo.exists( key ) ) {
                Subject subject = Taxonomy.subject( key );
                products.add( new TaxonomySubject( key, subject != Subject.INVALID ? subject.getName() : key ) );
            }
        }
        return products;
    }

    /**
     * The topic types of the <code>type</code> field (values separated by
     * blanks or commas); <code>null</code> when it is blank.
     */
    public static List<String> getType( String type ) {
        if ( Strings.isBlank( type ) )
            return null;
        return Arrays.asList( type.trim().split( "[,\\s]+" ) );
    }
}
