/*
 * Names for the annotations XML written by the builder: elements, attributes, the label pattern
 * that takes a search engine id, and a file name pattern.
 */
package com.ibm.kc.sitemap;

/**
 * Names and patterns used in annotations files.
 */
public interface AnnotationsConstants {
	String ANNOTATIONS_FILE_PATTERN = "annotations_{0}.xml";

	String LABEL_PATTERN = "_cse_{0}";
	String ELEMENT_ANNOTATIONS = "Annotations";
	String ELEMENT_ANNOTATION = "Annotation";
	String ELEMENT_LABEL = "Label";
	String ELEMENT_COMMENT = "Comment";
	String ATTRIBUTE_ABOUT = "about";
	String ATTRIBUTE_NAME = "name";
}
