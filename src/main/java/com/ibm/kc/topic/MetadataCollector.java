/*
 * Flattens parsed DITA JSON into a multimap of search facets keyed by short names. collectMap
 * handles map documents: values of the filterattrs attributes are split on spaces, filtermetas
 * paths are copied whole, topicrefs to .ditamap files become submap entries, and title, navtitle
 * and shortdesc are added. collectEntry handles topic entries through doCollect with the topicmeta
 * prefix. Both end in doTaxonomyCollect, which appends subjects. Every value other than those
 * subjects passes through put, which drops zero-length strings.
 */
package com.ibm.kc.topic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.common.collect.Collections3;
import com.ibm.common.collect.Maps;
import com.ibm.common.collect.Multimaps2;
import com.ibm.common.core.Strings;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collect metadata from map.
 */
final class MetadataCollector {

  /**
   * Maps an output key to a JPath expression. The values found are stored unsplit, so a category
   * of 'a b' stays one entry.
   */
  private static final Map<String, String> filtermetas = Maps.create(
    "experience", "topicmeta.audience.experiencelevel",
    "activity", "topicmeta.audience.job",
    "audience", "topicmeta.audience.type",
    "platform", "topicmeta.prodinfo.platform.content",
    "category", "topicmeta.category.content",
    "version", "topicmeta.prodinfo.vrmlist.vrm.version",
    "othermeta", "topicmeta.othermeta");

  /**
   * Attribute names whose values are space-separated lists; collectMap stores each token under the
   * attribute name itself.
   */
  private static final Set<String> filterattrs = Collections3.set("activity", "audience", "product",
      "platform", "otherprops", "architecture", "operatingsystem", "plug-in", "type", "toc", "print", "task");

  /**
   * Collect metadata from map.
   */
  public static Map<String, Collection<String>> collectMap(JsonObject rawdata) {
    // Precondition, checked only when assertions are enabled: rawdata must not hold a 'map' key.
    assert !rawdata.has("map");

    Map<String, Collection<String>> ans = Multimaps2.create();
    for (String attr : filterattrs) {
      // The LinkedHashSet drops repeated raw values while keeping document order.
      Set<String> attrvalues = new LinkedHashSet<>();
      attrvalues.addAll(Arrays.asList(JPath.getValues(rawdata, attr)));

      for (String values : attrvalues) {
        Set<String> expanded = new LinkedHashSet<>();
        Collections.addAll(expanded, values.split(" "));
        // Removes the empty tokens that split yields for doubled or leading spaces, so ' admin
        // user' gives only admin and user.
        expanded.remove("");

        for (String value : expanded) {
          put(ans, attr, value);
        }
      }
    }

    for (final Map.Entry<String, String> entry : filtermetas.entrySet()) {
      String key = entry.getKey();
      String path = entry.getValue();
      put(ans, key, JPath.getValues(rawdata, path));
    }

    for (String values : JPath.getValues(rawdata, "topicref.href")) {
      // The check ignores case, so Sub.DITAMAP also counts as a submap.
      if (values.toLowerCase().endsWith(".ditamap")) {
        put(ans, "submap", values);
      }
    }

    // Category content is added again here under subjects, in addition to the category entry
    // above.
    doTaxonomyCollect(rawdata, ans);

    put(ans, "title", JPath.getValue(rawdata, "title.content"));
    put(ans, "navtitle", JPath.getValue(rawdata, "navtitle.content"));
    put(ans, "desc", JPath.getValue(rawdata, "shortdesc.content"));

    return ans;
  }

  public static Map<String, Collection<String>> collectEntry(JsonObject rawdata) {
    Map<String, Collection<String>> ans = doCollect(rawdata, "topicmeta");
    doTaxonomyCollect(rawdata, ans);

    return ans;
  }

  private static void doTaxonomyCollect(JsonObject rawdata, Map<String, Collection<String>> ans) {

    // Collect keys of all subjects...
    Set<String> subjects = new HashSet<>();
    // Subject keyrefs and categories are merged in a HashSet, so a value found in both lists
    // yields one entry and order is not kept.
    String[] keyrefs = JPath.getValues(rawdata, "topicsubject.subjectref.keyref");
    Collections.addAll(subjects, keyrefs);
    String[] categories = JPath.getValues(rawdata, "topicmeta.category.content");
    Collections.addAll(subjects, categories);

    for (String subject : subjects) {
      // Goes straight to Multimaps2.put, without the zero-length check that put applies.
      Multimaps2.put(ans, "subjects", subject);
    }

  }

  private static Map<String, Collection<String>> doCollect(JsonObject rawdata, String prefix) {
    Map<String, Collection<String>> result = Multimaps2.create();
    put(result, "author", JPath.getValue(rawdata, "prolog.author.content"));
    // The document's type becomes infotype, and the loop below also copies it under 'type' when it
    // is a top-level string.
    put(result, "infotype", JPath.getValue(rawdata, "type"));
    // Audience type and audience name both land under the audience key.
    put(result, "audience", JPath.getValues(rawdata, prefix + ".audience.type"));
    put(result, "audience", JPath.getValues(rawdata, prefix + ".audience.name"));
    put(result, "activity", JPath.getValues(rawdata, prefix + ".audience.job"));
    put(result, "category", JPath.getValues(rawdata, prefix + ".category.content"));
    put(result, "keyword", JPath.getValues(rawdata, prefix + ".keywords.indexterm.content"));

    // Copies each top-level string property under its own key, except class; nested objects,
    // arrays, numbers and booleans are skipped.
    for (Map.Entry<String, JsonElement> entry : rawdata.entrySet()) {
      String key = entry.getKey();
      JsonElement value = entry.getValue();
      if (!"class".equals(key) && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
        put(result, key, value.getAsString());
      }
    }

    return result;
  }

  private static void put(Map<String, Collection<String>> result, String key, String[] values) {
    for (String value : values) {
      put(result, key, value);
    }
  }

  private static void put(Map<String, Collection<String>> map, String key, String value) {
    // Values whose Strings.length is zero are not stored.
    if (Strings.length(value) > 0) {
      Multimaps2.put(map, key, value);
    }
  }

}
