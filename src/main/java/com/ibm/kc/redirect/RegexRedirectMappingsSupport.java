package com.ibm.kc.redirect;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support methods on Regex patterns in Redirects files
 */

public class RegexRedirectMappingsSupport {
	private static final Logger logger = LoggerFactory.getLogger(RegexRedirectMappingsSupport.class);
	
	
	/**
	 * Creates Patterns from Redirection Regex mappings. 
	 * 
	 * @param productKey keys of the product for which the Patterns Map is created
	 * @param mappings mappings from a Redirects file
	 * @return Map with Regex Patterns mapped to target values
	 */
	public static Map<Pattern, String> processRegexMappings(String productKey, Properties mappings) {
		// creation of patterns
	        if(MapUtils.isNotEmpty(mappings)) {

	            // Matching tries patterns in this map's order. That order is the Properties key
	            // iteration order, not the line order of the file.
	            Map<Pattern, String> patternMappings = new LinkedHashMap<Pattern, String>();
	            
	            // Keys with no regex characters are skipped, so they never take part in pattern
	            // matching.
	            for(Object mapping : mappings.keySet()) {
	                try {
	                    // if key is regex pattern add it to list
	                    if (hasRegexCharacters((String)mapping)) {
	                        // A key that does not compile is logged and skipped; the other keys
	                        // are still processed.
	                        Pattern keyPatern = Pattern.compile((String)mapping);
	                        patternMappings.put(keyPatern, (String)mappings.get(mapping));
	                    }
	                } catch(PatternSyntaxException e) {
	                    logger.error("Wrong regex: {}, Compile error: {}", mapping, e.getMessage());
	                }
	            }
	            return patternMappings;
	    	} else {
	    		logger.warn("Product: '{}', properties either empty or null !!!", productKey);
	    		// Null here, but non-empty mappings with no regex keys give an empty map.
	    		return null;
	    	}
	}
	
	/**
	 * Checks if given string contains any valid regex character
	 * 
	 * @param key - String to be evaluated
	 * @return <code>true</code> if string contains any of the below characters <code>false</code> otherwise
	 */
	protected static boolean hasRegexCharacters(String key) {
		
		// One hit is enough. "docs/a.html" counts because of ".", so any key with a file extension
		// becomes a pattern; "docs/index" does not.
		return hasGenericCharacterTypes(key) || 
			   hasNonPrintableCharacters(key) || 
			   hasUnicodeCharacterProperties(key) ||
	                   key.contains("\\u") ||                   // Unicode symbol
			   hasRegexMetaCharacters(key) ||
			   key.contains("]") || 			// part of custom character classes
			   key.contains("}") ||				// custom character classes part
			   key.contains(":") || 			// combination of sets 
			   key.contains("&");				// combination of sets
	}

	/**
	 * Checks if given string contains any regex-metacharacters
	 * @param key - data to be evaluated
	 * @return <code>true</code> if string contains any of the below characters <code>false</code> otherwise
	 */
	protected static boolean hasRegexMetaCharacters(String key){
		
		return	key.contains("\\") ||        // Escape character
			key.contains("^") ||         // Outside of a character class, this marks the beginning of input.
			key.contains("$") ||         // Marks the end of the input but does not match the line terminator, if any.
			key.contains(".") || 	     // Any character
			key.contains("[") || 	     // Marks the beginning of a character class.
			key.contains("|") || 	     // The pipe symbol acts like a boolean OR operator.
			key.contains("(") || 	     // Marks the beginning of a matching group.
			key.contains(")") || 	     // Marks the ending of a matching group.
			key.contains("?") || 	     // May occur zero times or one time.
			key.contains("*") || 	     // May occur zero or more times.
			key.contains("+") || 	     // May occur one or more times.
			key.contains("{");           // marks the beginning of a matching number of occurrences
	}
	
	/**
	 * Checks if given string contains any of the generic character types
	 * @param key data to be evaluated
	 * @return <code>true</code> if string contains any of the below characters <code>false</code> otherwise
	 */
	protected static boolean hasGenericCharacterTypes(String key){
		
		return	key.contains("\\d") ||       // A digit: [0-9]
			key.contains("\\D") || 	     // A non-digit: [^0-9]
			key.contains("\\s") || 	     // A whitespace character: [ \t\n\x0B\f\r]
			key.contains("\\S") || 	     // A non-whitespace character: [^\s]
			key.contains("\\w") || 	     // A word character: [a-zA-Z_0-9]
			key.contains("\\W"); 	     // A non-word character: [^\w]
	}

	/**
	 * Checks if given string contains any non-printable characters
	 * @param key data to be evaluated
	 * @return <code>true</code> if string contains any of the below characters <code>false</code> otherwise
	 */
	protected static boolean hasNonPrintableCharacters(String key){
		
		return	key.contains("\\t") ||
			key.contains("\\r") || 
			key.contains("\\n") || 
			key.contains("\\a") || 		// Bell
			key.contains("\\e") || 		// Escape
			key.contains("\\f"); 		// Form feed
	}

	protected static boolean hasUnicodeCharacterProperties(String key){
		
		return	key.contains("\\p{L}") ||    // Matches any letter from any language
			key.contains("\\p{Ll}") ||   // Matches any lowercase
			key.contains("\\p{Lu}") ||   // Matches any uppercase
			key.contains("\\p{N}") ||    // Matches any number
			key.contains("\\p{P}");      // Matches any punctuation char
	}
	
	
	/**
	 * Evaluates request against all available mappings
	 * 
	 * @param regexMappingsCache regex mappings per product, checked for matching topic request
	 * @param productKey Key of the product for which redirection is executed
	 * @param topicRelPath topic path to be redirected
	 * @return redirection link if found, <code>null</code> otherwise
	 */
	public static String getRedirectionLink(Map<String,LinkedHashMap<Pattern,String>> regexMappingsCache,
			String productKey, 
			String topicRelPath) {

		// getting regex mappings for product
		LinkedHashMap<Pattern, String> regexMappings = regexMappingsCache.get(productKey);
		
		
		// redirection
		
		return getRegexMappingsRedirectionLinkFromMappings(regexMappings, productKey, topicRelPath);
	}
		
	/**
	 * Executes redirection based on defined regex mappings
	 * 
	 * @param regexMappings Regex mappings to be checked for matching topic request
	 * @param productKey Key of the product for which redirection is executed
	 * @param topicRelPath Relative path of the requested topic
	 * @return redirection link if found, <code>null</code> otherwise
	 */
	public static String getRegexMappingsRedirectionLinkFromMappings(
			Map<Pattern, String> regexMappings,
			String productKey, 
			String topicRelPath) {

		// Null or empty mappings give no redirect.
		if(MapUtils.isNotEmpty(regexMappings)) {
    		
    		Pattern matchedPattern = matchPattern(topicRelPath, regexMappings.keySet());
    		
    		if (matchedPattern != null) {
    			return getLink(matchedPattern, regexMappings, topicRelPath);
    		}
    	}
		
		return null;
	}
	
	
        /**
         * Evaluates given path with available Patterns
         * @param topicRelPath relative path of the requested topic
         * @param patterns list of Patterns that will be evaluated agains the given topic
         * @return <code>Pattern</code> if found a mapping for topic, <code>null</code> otherwise
         */
        protected static Pattern matchPattern(String topicRelPath, Collection<Pattern> patterns) {

                // The first pattern that matches the whole path wins. matches() is used, so a
                // partial match does not count.
                for(Pattern pattern : patterns) {

                        Matcher matcher = pattern.matcher(topicRelPath);
                        if(matcher.matches()) {
                                return pattern;
                        }
                }
                return null;
        }
	
    /**
     * Creates link for given topic matching pattern
     * @param pattern pattern that is already matching the topic
     * @param patternMappings mappings created with patterns from the Redirects file
     * @param topic relative path of the requested topic
     * @return <code>String</code> topic link, <code>null</code> if there were no matching patterns found
     */
    protected static String getLink(Pattern pattern, Map<Pattern, String> patternMappings, String topic) {
        // Matched again to get the capture groups for this path.
        Matcher matcher = pattern.matcher(topic);
        
        if(matcher.matches()) {
            int groupsCount = matcher.groupCount();
            // Group 0 is the whole match, so slot i holds group i+1. An optional group that did
            // not take part is null.
            String[] groupsData = new String[groupsCount];
            for(int i = 0; i < groupsCount; i++) {
                groupsData[i] = matcher.group(i+1);
            }

            // The target uses MessageFormat placeholders: {0} is group 1. For example,
            // "old/(.*)\.html" with target "new/{0}.htm" maps "old/a.html" to "new/a.htm". Single
            // quotes in a target are MessageFormat quoting and must be doubled to appear.
            String result = MessageFormat.format(patternMappings.get(pattern), (Object[])groupsData);
            logger.debug("Original topic link: {}, result: {}", topic, result);
            return result;
        }
        
        return null;
    }
    
}
