/*
 * Stand-in for the marker class of IBM's DITA resource jar (bluegrass.ditabase), which no registry
 * serves. com.ibm.kc.publish.DITAResources finds that jar by this class; the build packs it with
 * the files of stubs/ditabase (the DITA stylesheet and DTDs) into target/bluegrass.ditabase-1.0.jar
 * (pom.xml, maven-antrun-plugin).
 */
package com.ibm.bluegrass.ditabase;

public final class Locator {

	private Locator() {
	}
}
