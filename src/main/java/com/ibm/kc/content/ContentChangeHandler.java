package com.ibm.kc.content;

/**
 * Both callbacks do nothing by default, so subclasses override only the events they need.
 */
public class ContentChangeHandler {
	/**
	 * @param bookName the book that was added
	 * @param repo the repository that has the book
	 */
	 public void contentAdded(String bookName, Repository repo) {

	}

	/**
	 * @param bookName the book that was removed
	 * @param repo the repository that has the book
	 */
	 public void contentRemoved(String bookName, Repository repo) {

	}

}
