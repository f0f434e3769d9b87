/*
 * Writes a Product tree as one JSON object. The object has header keys, a lastModified value and
 * nested items, and reading is not supported. Before a node's children are written, sort reorders
 * them to follow the order of that node's subject items. Nodes that isVisible rejects are left out
 * together with their whole subtree, so the output can differ for each current user. Each title is
 * looked up in the locale Properties by id and falls back to the product's name.
 */
package com.ibm.kc.taxonomy;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.ibm.common.core.Strings;
import com.ibm.kc.Instance;
import com.ibm.kc.content.Repository;
import com.ibm.kc.security.EntitleHelper;
import com.ibm.kc.security.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.map.HashedMap;

class ProductTreeAdapter extends TypeAdapter<Product> {

	/**
	 * Written as the top-level lastModified value; the one-argument constructor leaves it at 0.
	 */
	private final long lastModified;
	private final Properties titles;

	ProductTreeAdapter(Properties titles) {
		// A null titles becomes an empty Properties, so every title lookup falls back to the
		// node's name.
		this.titles = titles != null ? titles : new Properties();
		this.lastModified = 0;
	}

	ProductTreeAdapter(Properties titles, long lastModified) {
		this.titles = titles != null ? titles : new Properties();
		this.lastModified = lastModified;
	}

	@Override
	public Product read(JsonReader in) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void write(JsonWriter w, Product p) throws IOException {
		
		// The root is sorted but never passed to isVisible; only its descendants are filtered.
		if(p!=null && p.getItems().size() > 1)
			sort(p);
		
		// The header keys name the members that hold each node's id and title.
		w.beginObject();
		w.name("identifier").value("id");
		w.name("label").value("title");
		w.name("lastModified").value(this.lastModified);

		if (p != null && p.items != null) {
			w.name("items").beginArray();
			for (Product item : p.items)
				serialize(item, w);
			w.endArray();
		}
		// Closing the JsonWriter also closes the writer it wraps, so nothing more can be written
		// to it.
		w.endObject().close();
	}

	private void serialize(Product p, JsonWriter w) throws IOException {
		
		// Returning before beginObject drops this node and all of its descendants.
		if(!isVisible(p))
			return;

		if(p!=null && p.getItems().size() > 1)
			sort(p);
		
		w.beginObject();
		w.name("id").value(p.id);
		w.name("title").value(this.titles.getProperty(p.id, p.name));

		if (!Strings.isBlank(p.href))
			w.name("href").value(p.href);

		// The flags are written only when true; a false flag leaves the key out.
		if (p.isParent)
			w.name("isParent").value(true);

		if (p.isProductLanding)
			w.name("isProductLanding").value(true);

		if (p.items != null && p.items.size() > 0) {
			w.name("items").beginArray();
			for (Product item : p.items) {
				serialize(item, w);
			}
			w.endArray();
		}
		w.endObject();
	}
	
	/**
	 * Nodes outside an entitled branch are always shown. Inside one, an anonymous user sees
	 * nothing. An authenticated user sees a private-content node only if entitled to that node
	 * itself. Any other node needs an entitlement to at least one of its privateProducts.
	 */
	private boolean isVisible(Product p) {
		if (!p.isEntitledBranch)
			// not part of private tree
			return true;
		
		if (!User.isAuthenticated())
			// a private tree and anonymous user
			return false; 

		Repository repo = Instance.getRepository();

		if (EntitleHelper.isPrivateContent(repo, p.id)) // private content: visible only if user is entitled
			return EntitleHelper.isCurrentUserEntitledFor(repo, p.id);
		
		// true if user is entitled to any associated private product
		for (Product privProduct : p.privateProducts) 
			if (EntitleHelper.isCurrentUserEntitledFor(repo, privProduct.id))
				return true;
		
		// An empty privateProducts list hides the node.
		return false;
	}
	
	/**
	 * Children are rebuilt in the order of p.subject's items, matched by id. Children whose id has
	 * no matching subject are not kept. If two children share an id, the later one wins. Example:
	 * items [b, a, c] with subject items [a, b] become [a, b].
	 */
	private static void sort(Product p){
		HashedMap map = new HashedMap();
		
		for (Product item : p.items) {
			map.put(item.id, item);
		}
		
		List<Product> sortedItems = new ArrayList<Product>();
		List<Subject> taxonomySubjects = p.subject.getItems();
		
		for (Subject subject : taxonomySubjects) {
			if(map.containsKey(subject.id))
				sortedItems.add((Product)map.get(subject.id));
		}
		
		p.items = sortedItems;
	}
}
