/*
 * Runs each upgrader mode the way its users start it and checks the files it leaves behind. Most
 * runs are a separate java process on the compiled classes with typed console input, so exit codes
 * and console text can be asserted; the war and printing-server modes call their main methods in
 * this JVM. Tomcat folders come from Fixtures.tomcat, which also writes each service's state as a
 * file under SC_SERVICES for the assertions to read. System properties keyed by a download
 * address, set here or passed as -D arguments, name local files, and the assertions expect those
 * files' contents to be what gets installed or started.
 */
package com.alrito.upgrader;

import static com.alrito.upgrader.Fixtures.read;
import static com.alrito.upgrader.Fixtures.tomcat;
import static com.alrito.upgrader.Fixtures.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrito.pos.upgrader.POSUpgrader;
import com.alrito.upgrader.Fixtures.Run;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each of the upgrader's modes, started as its users start it, on Tomcat folders made for the test. */
class UpgraderJobsTest {
	/**
	 * Fully qualified main class handed to the child java process.
	 */
	private static final String UPGRADER = "com.alrito.upgrader.Upgrader";

	/**
	 * JUnit makes a fresh folder for each test.
	 */
	@TempDir
	File dir;

	@Test
	void erpUpgradeNeedsACustomerAndStopsAtTheLicenceCheck() throws Exception {
		// A null customer makes Fixtures write nama.properties with only the tomcatservice line.
		File noCustomer = tomcat(new File(dir, "no-customer"), "Tomcat9", null);
		// The input is one empty line for any prompt the run shows.
		Run run = Fixtures.java(dir, "\n", "-Dupgrader-type=nama", UPGRADER, noCustomer.getPath());
		assertTrue(run.output.contains("Please define customer name in nama.properties (customer=xyz)"), run.output);
		assertEquals(1, run.exitCode);

		File tomcat = tomcat(new File(dir, "tomcat"), "Tomcat9", "acme");
		// The typed key is expected to be rejected with a reason and exit code 255. UpgLcMngr.ask
		// turns an unreachable or refusing licence server into such a reason, and checkKey only
		// passes the answer valid.
		run = Fixtures.java(dir, "TYPED-KEY\n", "-Dupgrader-type=nama", UPGRADER, tomcat.getPath());
		assertTrue(run.output.contains("Key invalid - Reason: "), run.output);
		assertEquals(255, run.exitCode);
		// An empty line leads to a key request instead, which is expected to end with its reason.
		// Neither run writes lib/nama.licence.
		run = Fixtures.java(dir, "\n", "-Dupgrader-type=nama", UPGRADER, tomcat.getPath());
		assertTrue(run.output.contains("Could not request a key, reason: "), run.output);
		assertEquals(255, run.exitCode);
		assertFalse(new File(tomcat, "lib/nama.licence").exists());

		// UpgLcMngr reads this file's trimmed text as the installed key. A key that does not check
		// as valid is expected to stop the upgrade with a different message and exit code 1.
		write(new File(tomcat, "lib/nama.licence"), "INSTALLED-KEY");
		run = Fixtures.java(dir, "\n", "-Dupgrader-type=nama", UPGRADER, tomcat.getPath());
		assertTrue(run.output.contains("Invalid Licence - Can not Upgrade - Reason: "), run.output);
		assertEquals(1, run.exitCode);
	}

	@Test
	void extrasOnlyInstallsTheExtrasZipAndFixesContextXml() throws Exception {
		File tomcat = tomcat(new File(dir, "tomcat"), "Tomcat9", "acme");
		// Entries come as name and content pairs. Only the tomcat-server lib entries are expected
		// to land in the Tomcat; server.xml and the dev-deps jar are not.
		File extras = Fixtures.zip(new File(dir, "extras.zip"), "extras/tomcat-server/lib/mssql-jdbc-12.4.2.jre11.jar", "new",
				"extras/tomcat-server/lib/slf4j-api-2.0.9.jar", "new", "extras/tomcat-server/conf/server.xml", "conf",
				"extras/dev-deps/junit-4.13.2.jar", "dev");
		// The zip path is typed at the prompt, and handle-extras-only ends the run after the
		// extras with exit code 0.
		Run run = Fixtures.java(dir, extras.getAbsolutePath() + "\n", "-Dupgrader-type=nama", "-Dhandle-extras-only=true", UPGRADER, tomcat.getPath());
		assertTrue(run.output.contains("Please Specify Extras file path"), run.output);
		assertTrue(run.output.contains("Exiting because handle-extras-only was specified"), run.output);
		assertEquals(0, run.exitCode);
		// The old mssql, slf4j, log4jdbc and commons-lang jars are gone and the new mssql and
		// slf4j jars are present, while p6spy and nama.properties stay.
		assertEquals(Set.of("mssql-jdbc-12.4.2.jre11.jar", "slf4j-api-2.0.9.jar", "p6spy-3.9.1.jar", "nama.properties"),
				Set.of(new File(tomcat, "lib").list()));
		assertFalse(new File(tomcat, "conf/server.xml").exists());
		assertFalse(new File(tomcat, "dev-deps").exists());
		String context = read(new File(tomcat, "conf/context.xml"));
		// The log4jdbc url and spy driver are replaced by the plain sqlserver url, with encrypt
		// and trustServerCertificate appended, and the driver class shown.
		assertTrue(context.contains("url=\"jdbc:sqlserver://localhost:1433;databaseName=nama;encrypt=true;trustServerCertificate=true;\""), context);
		assertTrue(context.contains("driverClassName=\"com.microsoft.sqlserver.jdbc.SQLServerDriver\""), context);
	}

	@Test
	void attendanceCronAndCloudManReplaceTheirWarAndItsFolder() throws Exception {
		File tomcat = tomcat(new File(dir, "tomcat"), "Tomcat9", "acme");
		// Each war starts as an old war file next to an exploded folder of the same name.
		for (String war : new String[] { "attcron", "cloudman" }) {
			write(new File(tomcat, "webapps/" + war + ".war"), "old");
			write(new File(tomcat, "webapps/" + war + "/WEB-INF/web.xml"), "old");
			File newWar = new File(dir, war + "-new.war");
			write(newWar, "new " + war);
			// The property is keyed by the war's download address and stays set in this JVM for
			// later tests.
			System.setProperty("https://vendor.example/bin/" + war + ".war", newWar.getPath());
		}
		// Both mains run in this JVM, each taking the Tomcat folder as its only argument.
		Upgrader.AttCronMain.main(new String[] { tomcat.getPath() });
		Upgrader.CloudManMain.main(new String[] { tomcat.getPath() });
		for (String war : new String[] { "attcron", "cloudman" }) {
			assertEquals("new " + war, read(new File(tomcat, "webapps/" + war + ".war")));
			// The exploded folder is removed, so only the new war remains.
			assertFalse(new File(tomcat, "webapps/" + war).exists());
		}

		// System.out is swapped to capture the message and restored in finally, so later tests
		// still print to the console.
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// dir holds no Tomcat, and the message below is expected at the start of the output.
			Upgrader.CloudManMain.main(new String[] { dir.getPath() });
		} finally {
			System.setOut(console);
		}
		assertTrue(out.toString().startsWith("Please run from inside tomcat folder"), out.toString());
	}

	@Test
	void printingServerUpgradePutsTheNewJarInPlaceAndStartsIt() throws Exception {
		File folder = new File(dir, "printing");
		write(new File(folder, "printing-server.jar"), "old");
		// The new jar's program writes started.txt, so that file's presence shows the upgrader
		// launched the jar in this folder.
		File newJar = Fixtures.startedMarkerJar(new File(dir, "new-printing-server.jar"));
		System.setProperty("https://vendor.example/bin/printing-server.jar", newJar.getPath());
		Upgrader.PrintingServerMain.main(new String[] { folder.getPath() });
		// waitFor polls up to 100 times at 100 ms, about ten seconds, because the jar may not have
		// written its file yet. No arguments gives "started" followed by one space.
		assertEquals("started ", read(Fixtures.waitFor(new File(folder, "started.txt"))));
		// The Main-Class shows the downloaded jar replaced the old text file.
		try (JarFile jar = new JarFile(new File(folder, "printing-server.jar"))) {
			assertEquals(StartedMarker.class.getName(), jar.getManifest().getMainAttributes().getValue("Main-Class"));
		}
	}

	@Test
	void posMainStartsTheLauncherAndTheUpgraderTellsARunningPosToShutDown() throws Exception {
		// POSUpgrader's main, run with no arguments and no input, is expected to exit 0 and leave
		// pos-launcher.log naming the folder it ran in.
		Run run = Fixtures.java(dir, "", "com.alrito.pos.upgrader.POSUpgrader");
		assertEquals(0, run.exitCode);
		assertEquals("POS started in " + dir.getPath(), read(Fixtures.waitFor(new File(dir, "pos-launcher.log"))).trim());

		// Listens on port 9999 at the local host address with a backlog of one;
		// shutDownRunningInstance is expected to connect here.
		try (ServerSocket pos = new ServerSocket(9999, 1, InetAddress.getLocalHost())) {
			// Accepts one connection on another thread and returns its first line, or the
			// exception text so that a failure shows in the assertion.
			CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
				try (Socket socket = pos.accept()) {
					return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
				} catch (Exception e) {
					return e.toString();
				}
			});
			// Called while the accept is pending; get below blocks until the line arrives.
			POSUpgrader.shutDownRunningInstance();
			assertEquals("SHUTDOWN-POS", received.get());
		}
	}

	@Test
	void newPosWhoseDownloadFailsLeavesNoFolderSoTheNextRunDownloadsAgain() throws Exception {
		// The child process runs in pos, so any new POS folder would be made under it.
		File pos = new File(dir, "pos");
		pos.mkdirs();
		File broken = new File(dir, "broken-pos.zip");
		write(broken, "a download cut short");
		File newPos = new File(dir, "NewPos.java");
		// java runs this single source file directly from its path. It passes a callback that does
		// nothing and one that completes the future with the reported exception, then prints that
		// exception. System.exit ends the child even if other threads still run.
		write(newPos, "public class NewPos { public static void main(String[] a) throws Exception {"
				+ " var failure = new java.util.concurrent.CompletableFuture<Exception>();"
				+ " com.alrito.pos.upgrader.POSUpgrader.runUpgraderForNewPos((from, to) -> {}, failure::complete);"
				+ " System.out.println(failure.get()); System.exit(0); } }");
		// The file named for the pos.zip download holds plain text, not a zip.
		Run run = Fixtures.java(pos, "", "-Dhttps://vendor.example/bin/newpos/pos.zip=" + broken.getPath(), newPos.getPath());
		// The printed exception shows the failure reached the callback.
		assertTrue(run.output.contains("Exception"), run.output);
		// the folder is made as "<current folder>\newPOS"
		assertFalse(new File(dir, "pos\\newPOS").exists());
	}

	@Test
	void autoUpgraderReportsWhatIsMissingElseStartsTheNewUpgrader() throws Exception {
		// Answers every download.php request with 7.1, whatever it asks.
		HttpServer releaseServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		releaseServer.createContext("/nlm/download.php", exchange -> {
			// 3 is the byte length of 7.1, sent as a fixed Content-Length.
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write("7.1".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		releaseServer.start();
		// The Tomcat9 state is written RUNNING directly, since no Tomcat folder is made here.
		Fixtures.SERVICES.mkdirs();
		write(new File(Fixtures.SERVICES, "Tomcat9"), "RUNNING");
		File erp = new File(dir, "erp");
		erp.mkdirs();
		// Names the jar the upgrade is expected to start; its started.txt in erp shows it ran.
		System.setProperty("https://vendor.example/bin/nama-upgrader.jar", Fixtures.startedMarkerJar(new File(dir, "new-upgrader.jar")).getPath());
		try {
			String url = "http://127.0.0.1:" + releaseServer.getAddress().getPort();
			// Version 7.1 equals the served release, so the only expected message is that the
			// release is already the latest.
			assertTrue(upgrade(url, "7.1", "acme", "Tomcat9", erp).contains("You already have latest release"));
			// With no customer and an empty service name, both problems are expected: the service
			// one as a setprop command naming Tomcat9.
			List<String> errors = upgrade(url, "7.0", null, "", erp);
			assertTrue(errors.contains("You must specify customer name in nama.properties (customer=xyz),"), errors.toString());
			assertTrue(errors.contains("test?setprop=tomcatservice@@@Tomcat9"), errors.toString());
			// Nothing is started while errors are reported.
			assertFalse(new File(erp, "started.txt").exists());
			// With everything given, no errors come back and the new jar is started in the working
			// directory.
			assertEquals(List.of(), upgrade(url, "7.0", "acme", "Tomcat9", erp));
			assertEquals("started ", read(Fixtures.waitFor(new File(erp, "started.txt"))));
		} finally {
			releaseServer.stop(0);
		}
	}

	/**
	 * Runs AutoUpgrader.upgrade with a provider built from the arguments and returns the messages
	 * passed to errorMsg, in order. Upgrades are always allowed and never forced, so only version,
	 * customer and service vary from call to call.
	 */
	private static List<String> upgrade(String url, String version, String customer, String service, File workingDirectory) {
		List<String> errors = new ArrayList<>();
		AutoUpgrader.upgrade(new UpgradeInfoProvider() {
			public void errorMsg(String message) {
				errors.add(message);
			}

			public boolean canMakeUpgrade() {
				return true;
			}

			public String fetchCrmAlritoUrl() {
				return url;
			}

			public String getSubRelease() {
				return "";
			}

			public String getApplicationVersion() {
				return version;
			}

			public boolean isForcedUpdate() {
				return false;
			}

			public String getCustomerName() {
				return customer;
			}

			public String getTomcatServiceName() {
				return service;
			}

			public String JAR_NAME() {
				return "nama-upgrader.jar";
			}

			public String getWorkingDirectory() {
				return workingDirectory.getPath();
			}

			public void upgradeAboutToStart() {
			}

			public boolean outputToFile() {
				return true;
			}
		});
		return errors;
	}

	@Test
	void tomcat10MigrationMovesTheSettingsInstallsTheExtrasAndTheJavaAgentThenUpgrades() throws Exception {
		// Tomcat9 is the source, with customer acme and an extra lib/nc.jars; Tomcat10 starts with
		// no customer.
		File tomcat9 = tomcat(new File(dir, "tomcat9"), "Tomcat9", "acme");
		write(new File(tomcat9, "lib/nc.jars"), "nc");
		File tomcat10 = tomcat(new File(dir, "tomcat10"), "Tomcat10", null);
		File extras = Fixtures.zip(new File(dir, "extras.zip"), "extras/tomcat-server/lib/mssql-jdbc-12.4.2.jre11.jar", "new");
		File instrument = new File(dir, "downloaded-instrument.jar");
		write(instrument, "agent");
		File migrate = new File(dir, "Migrate.java");
		// Passes both folders to Tomcat10Migrator.migrate, the old Tomcat first.
		write(migrate, "public class Migrate { public static void main(String[] a) { com.alrito.upgrader.migrator.Tomcat10Migrator.migrate(a[0], a[1]); } }");
		// -Dextrasfile names the extras zip, and the property keyed by the spring-instrument
		// address names the local agent file.
		Run run = Fixtures.java(dir, "\n", "-Dextrasfile=" + extras.getPath(),
				"-Dhttps://repo.maven.apache.org/maven2/org/springframework/spring-instrument/6.1.10/spring-instrument-6.1.10.jar=" + instrument.getPath(),
				migrate.getPath(), tomcat9.getPath(), tomcat10.getPath());
		// The run is expected to go on to the key request and end there, as in the first test.
		assertTrue(run.output.contains("Could not request a key, reason: "), run.output);
		// Both services are left stopped, as their state files show.
		assertEquals("STOPPED", read(new File(Fixtures.SERVICES, "Tomcat9")).trim());
		assertEquals("STOPPED", read(new File(Fixtures.SERVICES, "Tomcat10")).trim());
		// These three files are gone from Tomcat9 and present in Tomcat10, whose nama.properties
		// now carries customer acme.
		for (String moved : new String[] { "conf/context.xml", "lib/nc.jars", "lib/nama.properties" }) {
			assertFalse(new File(tomcat9, moved).exists(), moved);
			assertTrue(new File(tomcat10, moved).exists(), moved);
		}
		assertTrue(read(new File(tomcat10, "lib/nama.properties")).contains("customer=acme"));
		// The old service's procrun settings are switched to manual startup.
		assertTrue(read(new File(tomcat9, "bin/Tomcat9.exe.settings")).contains("--Startup manual"));
		assertTrue(new File(tomcat10, "lib/mssql-jdbc-12.4.2.jre11.jar").exists());
		assertTrue(read(new File(tomcat10, "conf/context.xml")).contains("encrypt=true;"));
		// The agent is added under ++JvmOptions9 with the local agent file's absolute path in
		// quotes.
		assertTrue(read(new File(tomcat10, "bin/Tomcat10.exe.settings")).contains("++JvmOptions9 \"-javaagent:" + instrument.getAbsolutePath() + "\""));
	}
}
