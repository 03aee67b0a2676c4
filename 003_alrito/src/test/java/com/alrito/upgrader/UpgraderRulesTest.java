/*
 * Checks, through temporary files, the rules the upgrader's helpers keep: how Tomcat library jars
 * are ranked by version, replaced and deleted, how zips are extracted and patched, how a Windows
 * service status is read and stopped, and how a quoted JVM option set through the Tomcat service
 * executable is parsed back. Each test builds its input with Fixtures helpers, calls one helper
 * class and asserts on the files or values it leaves behind.
 */
package com.alrito.upgrader;

import static com.alrito.upgrader.Fixtures.read;
import static com.alrito.upgrader.Fixtures.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrito.upgrader.migrator.TomcatExeArgsParser;

import java.io.File;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the upgrader's jobs rest on. */
class UpgraderRulesTest {
	/**
	 * JUnit injects a new temporary folder for each test method and deletes it afterwards, so
	 * tests never see each other's files.
	 */
	@TempDir
	File dir;

	@Test
	void libraryVersionsCompareNumberByNumberAndAMissingLibraryIsBeforeEveryVersion() throws Exception {
		// The two mssql-jdbc jars differ in their first number (12 against 9), and the log4jdbc
		// jar is the only name that contains "jdbc4".
		for (String jar : new String[] { "mssql-jdbc-12.4.2.jre11", "mssql-jdbc-9.2.1.jre8", "slf4j-api-1.10.0", "log4jdbc-log4j2-jdbc4.1-1.16" }) {
			write(new File(dir, "lib/" + jar + ".jar"), "jar");
		}
		TomcatLibraries libraries = new TomcatLibraries();
		libraries.initTomcatLibraries(dir.getPath());
		// The oldest is 9.2.1.jre8, so versions compare as numbers; as text, "12..." would sort
		// before "9..." and be taken as the oldest.
		assertTrue(libraries.tomcatOldestVersionOf("mssql-jdbc").isSameAs("9.2.1.jre8"));
		assertTrue(libraries.tomcatOldestVersionOf("mssql-jdbc").isBefore("11.2"));
		// 1.10.0 counts as later than 1.9 because 10 is compared with 9 as a number.
		assertFalse(libraries.tomcatOldestVersion_nameStartsWith("slf4j").isBefore("1.9"));
		assertTrue(libraries.tomcatOldestVersion_nameContains("jdbc4").exists());
		// An absent library reports no file, is before every version (even "0"), matches no
		// version (not even an empty one) and has size 0.
		assertFalse(libraries.tomcatOldestVersionOf("p6spy").exists());
		assertTrue(libraries.tomcatOldestVersionOf("p6spy").isBefore("0"));
		assertFalse(libraries.tomcatOldestVersionOf("p6spy").isSameAs(""));
		assertEquals(0, libraries.tomcatOldestVersionOf("p6spy").fileSize());

		// The zip offers mssql-jdbc 12.4.2.jre11 under extras/tomcat-server/lib, so the 9.2.1.jre8
		// jar becomes the older copy that deleteOldTomcatLibraries removes.
		libraries.initZipFileLibraries(Fixtures.zip(new File(dir, "extras.zip"), "extras/tomcat-server/lib/mssql-jdbc-12.4.2.jre11.jar", "new").getPath());
		libraries.deleteOldTomcatLibraries();
		libraries.deleteAllVersionsOfTomcatLibraryIfFound_nameStartsWith("log4jdbc");
		assertEquals(Set.of("mssql-jdbc-12.4.2.jre11.jar", "slf4j-api-1.10.0.jar"), Set.of(new File(dir, "lib").list()));
		// Deleting jars also updates the in-memory list, so lookups after the deletion see only
		// the remaining versions.
		assertTrue(libraries.tomcatOldestVersionOf("mssql-jdbc").isSameAs("12.4.2.jre11"));
		assertFalse(libraries.tomcatOldestVersion_nameContains("jdbc4").exists());
	}

	@Test
	void unzipTakesOnlyTheEntriesUnderThePrefix() throws Exception {
		// Arguments alternate entry name and content; README.txt lies outside the "pos" prefix.
		File zip = Fixtures.zip(new File(dir, "pos.zip"), "pos/", "", "pos/lib/pos.jar", "pos", "README.txt", "readme");
		// The prefix is stripped from entry names, so pos/lib/pos.jar lands at
		// pos-folder/lib/pos.jar.
		FileUtils.unZipIt(zip, new File(dir, "pos-folder").getPath(), "pos");
		assertEquals("pos", read(new File(dir, "pos-folder/lib/pos.jar")));
		assertFalse(new File(dir, "pos-folder/README.txt").exists());
	}

	@Test
	void addingFilesToAZipReplacesEntriesOfTheSameNameAndKeepsTheOthers() throws Exception {
		File war = Fixtures.zip(new File(dir, "erp.war"), "index.html", "old", "WEB-INF/lib/kept.jar", "kept");
		write(new File(dir, "index.html"), "new");
		write(new File(dir, "WEB-INF/classes/a/A.class"), "class");
		// Entry names are taken relative to dir, and the WEB-INF/classes folder is added with its
		// contents.
		ProcessesUtil.addFilesToZipFile(war, dir, new File(dir, "index.html"), new File(dir, "WEB-INF/classes"));
		try (ZipFile zip = new ZipFile(war)) {
			assertEquals("new", new String(zip.getInputStream(zip.getEntry("index.html")).readAllBytes()));
			assertEquals("class", new String(zip.getInputStream(zip.getEntry("WEB-INF/classes/a/A.class")).readAllBytes()));
			assertTrue(zip.getEntry("WEB-INF/lib/kept.jar") != null);
		}
	}

	@Test
	void serviceStatusIsReadFromScQuery() throws Exception {
		Fixtures.SERVICES.mkdirs();
		write(new File(Fixtures.SERVICES, "TomcatStatus"), "START_PENDING");
		assertEquals(ProcessesUtil.ServiceStatus.START_PENDING, ProcessesUtil.getServiceStatus("TomcatStatus"));
		// After stopping, the status is expected to be STOPPED, and a service with no status gives
		// UNKNOWN rather than an exception.
		ProcessesUtil.stopServiceAndWaitTilItIsStopped("TomcatStatus");
		assertEquals(ProcessesUtil.ServiceStatus.STOPPED, ProcessesUtil.getServiceStatus("TomcatStatus"));
		assertEquals(ProcessesUtil.ServiceStatus.UNKNOWN, ProcessesUtil.getServiceStatus("NoSuchService"));
	}

	@Test
	void tomcatServiceOptionsAreParsedWithTheirQuotedValues() throws Exception {
		File tomcat = Fixtures.tomcat(new File(dir, "tomcat"), "Tomcat10", "acme");
		// Before the update the option is unset, so the parser returns an empty string.
		assertEquals("", TomcatExeArgsParser.fetchAndParse(tomcat.getPath()).getJvmOptions9());
		ProcessesUtil.runProcessToConsole(new File(tomcat, "bin/Tomcat10.exe").getPath(), "//US", "++JvmOptions9", "\"-javaagent:C:\\nama tools\\agent.jar\"",
				"--Startup", "auto");
		// The surrounding quotes are dropped, while the space and backslashes in the path are
		// kept.
		assertEquals("-javaagent:C:\\nama tools\\agent.jar", TomcatExeArgsParser.fetchAndParse(tomcat.getPath()).getJvmOptions9());
	}
}
