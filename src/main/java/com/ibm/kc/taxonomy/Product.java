package com.ibm.kc.taxonomy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A node of the tree of installed products: a product, a product family or the root
 * <code>product</code>, built from the taxonomy subject of the same key.
 */
public class Product {

	String id;
	String name;
	String href;
	boolean isParent;
	boolean isProductLanding;
	boolean isEntitledBranch;
	final Subject subject;
	List<Product> items = new ArrayList<Product>();
	final Collection<Product> parents = new ArrayList<Product>();
	final Collection<Product> privateProducts = new ArrayList<Product>();

	Product(Subject subject, String key) {
		this.subject = subject;
		this.id = key;
		this.name = subject.getName();
	}

	public List<Product> getItems() {
		return items;
	}

	void add(Product child) {
		if (!items.contains(child)) {
			items.add(child);
		}
	}

	void remove(Product child) {
		items.remove(child);
	}
}
