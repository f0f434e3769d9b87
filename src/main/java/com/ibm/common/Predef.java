/*
 * Static helpers for stream buffering, console output, small collection builders, temporary files,
 * whole-file reading and writing, and null-tolerant defaults.
 */
package com.ibm.common;

import com.ibm.common.core.Strings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;

public final class Predef {

	/**
	 * Returns the same stream when it is already buffered, so repeated calls do not stack buffers.
	 */
	public static InputStream buffer(InputStream is) {
		if(is instanceof BufferedInputStream) return is;
		else return new BufferedInputStream(is);
	}

	public static OutputStream buffer(OutputStream out) {
		if(out instanceof BufferedOutputStream) return out;
		else return new BufferedOutputStream(out);
	}

	public static void println(String x) {
		System.out.println(x);
	}

	public static void printf(String format, Object... objects) {
		System.out.println(String.format(format, objects));
	}

	public static <T> List<T> list(T... values) {
		return Arrays.asList(values);
	}

	/**
	 * Drains the iterator and drops null elements; a NoSuchElementException from next() is
	 * swallowed and the loop goes on to hasNext().
	 */
	public static <T> List<T> toList(Iterator<T> iter) {
		List<T> ans = new ArrayList<T>();
		while(iter.hasNext()) {
			try {
				T next = iter.next();
				if(next == null) continue;
				ans.add(next);
			} catch(NoSuchElementException e) { }
		}
		return ans;
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> toList(Collection<T> coll) {
		// A List argument is returned as the same instance, so changes to the result show in the
		// argument; other collections are copied.
		if(coll instanceof List) return (List) coll;
		else return new ArrayList<T>(coll);
	}

	public static <T> Set<T> set(T... values) {
		Set<T> ans = new HashSet<T>();
		Collections.addAll(ans, values);
		return ans;
	}

	public static <T> Set<T> orderedSet(T... values) {
		Set<T> ans = new LinkedHashSet<T>();
		Collections.addAll(ans, values);
		return ans;
	}
	
	/**
	 * Returns the iterator's first element; on an empty collection next() throws
	 * NoSuchElementException.
	 */
	public static <T> T any(Collection<T> collection) {
		return collection.iterator().next();
	}

	public static File tempFile(String... vars) throws IOException {
		File f = File.createTempFile("content", null);
		spit(f, vars);
		return f;
	}

	/**
	 * Writes each string as its own line and replaces any existing contents of the file.
	 */
	public static void spit(File file, String... vars) throws IOException {
		PrintWriter writer = new PrintWriter(new FileWriter(file));
		for(String var : vars) writer.println(var);
		writer.close();
	}

	/**
	 * Joins lines with '\n' and adds no trailing newline; a missing file yields an empty string.
	 */
	public static String slurp(File f) {
		StringBuilder sb = new StringBuilder();
		try {
			Scanner scanner = new Scanner(f);
			try {
				while(scanner.hasNextLine()) {
					if(sb.length() > 0) sb.append('\n');
					sb.append(scanner.nextLine());
				}
			} finally {
				scanner.close();
			}
		} catch (FileNotFoundException e) { }
		return sb.toString();
	}

	/**
	 * Falls back when obj is null or Boolean false, so or(false, true) gives true while or("",
	 * "x") still gives "".
	 */
	public static <T> T or(T obj, T other) {
		if(obj == null) return other;
		if((obj instanceof Boolean) && !(Boolean)obj) return other;
		return obj;
	}

	/**
	 * Gives the first element of the iterable, or other when it is null or empty.
	 */
	public static <T> T or(Iterable<T> coll, T other) {
		if(coll != null) {
			for(T obj : coll) return obj;
		}
		return other;
	}

	/**
	 * Returns char 0 for null or empty input, so callers compare against 0 instead of catching
	 * exceptions.
	 */
	public static char first(String value) {
		if((value != null) && (value.length() > 0)) return value.charAt(0);
		else return 0;
	}

	public static char last(String value) {
		if((value != null) && (value.length() > 0)) return value.charAt(value.length() - 1);
		else return 0;
	}

	/**
	 * Builds a folder path in the temp directory named after the part of a fresh temp file's name
	 * before its first '.', for example "tmp123.tmp" gives "tmp123". The folder itself is not
	 * created here, and the temp file is deleted at JVM exit.
	 */
	public static File tempFolder() throws IOException {
		File f = File.createTempFile("tmp", null);
		String name = Strings.split(f.getName(), '.').get(0);
		File tmp = f.getParentFile();
		f.deleteOnExit();
		if(tmp == null) throw new IOException("Can not create temporary folder.");
		return new File(tmp, name);
	}
	
	public static int len(Collection<?> coll) {
		return coll == null ? 0 : coll.size();
	}
	
}
