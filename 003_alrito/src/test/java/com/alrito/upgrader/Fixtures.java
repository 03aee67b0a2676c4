package com.alrito.upgrader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Tomcat folders, zips and programs made for the upgrader's tests, and a way to start it as its users do. */
class Fixtures {
	/**
	 * Resolved from the folder the tests run in. It holds tomcat-service.exe, which is copied into
	 * each Tomcat.
	 */
	static final File STUBS = new File("../stubs").getAbsoluteFile();
	/**
	 * SC_SERVICES must be set, or new File(null) throws when the class loads. Each file there
	 * holds the state of the service it is named after.
	 */
	static final File SERVICES = new File(System.getenv("SC_SERVICES"));

	/** A Tomcat with old libraries, a jdbc/nama Resource, a procrun service executable and a running service. */
	static File tomcat(File folder, String service, String customer) throws IOException {
		for (String sub : new String[] { "lib", "conf", "webapps", "bin", "temp" }) {
			new File(folder, sub).mkdirs();
		}
		// A null customer writes no customer line, which the ERP upgrade must reject.
		write(new File(folder, "lib/nama.properties"), (customer == null ? "" : "customer=" + customer + "\n") + "tomcatservice=" + service + "\n");
		// Old versions, so the upgrade has libraries to replace or delete.
		for (String jar : new String[] { "mssql-jdbc-9.2.1.jre11", "log4jdbc-log4j2-jdbc4.1-1.16", "slf4j-api-1.7.30", "commons-lang-2.6", "p6spy-3.9.1" }) {
			write(new File(folder, "lib/" + jar + ".jar"), "old");
		}
		// The log4jdbc driver and URL give the context.xml fix something to rewrite.
		write(new File(folder, "conf/context.xml"), "<Context><Resource name=\"jdbc/nama\" driverClassName=\"net.sf.log4jdbc.sql.jdbcapi.DriverSpy\""
				+ " url=\"jdbc:log4jdbc:sqlserver://localhost:1433;databaseName=nama\"/></Context>");
		// The executable is copied under the service's name, keeping its file attributes.
		Files.copy(new File(STUBS, "tomcat-service.exe").toPath(), new File(folder, "bin/" + service + ".exe").toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		SERVICES.mkdirs();
		// Marks the service running, overwriting any state an earlier test left.
		write(new File(SERVICES, service), "RUNNING");
		return folder;
	}

	/** A zip of entries given as name, content, name, content…; a name ending with / is a folder. */
	static File zip(File zip, String... entries) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Entries come in name and content pairs, so an odd count throws on the last name.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				// A folder entry such as "pos/" gets empty content.
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip;
	}

	/** A runnable jar whose program writes started.txt in the folder it is started in. */
	static File startedMarkerJar(File jar) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Main-Class lets the jar be started as a program.
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, StartedMarker.class.getName());
		String name = StartedMarker.class.getName().replace('.', '/') + ".class";
		// Only this one class is copied, so StartedMarker must need no other class of the tests.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
				InputStream in = Fixtures.class.getClassLoader().getResourceAsStream(name)) {
			out.putNextEntry(new ZipEntry(name));
			in.transferTo(out);
		}
		return jar;
	}

	static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	static String read(File file) throws IOException {
		return Files.readString(file.toPath());
	}

	static File waitFor(File file) throws InterruptedException {
		// Waits at most about 10 seconds (100 × 100 ms) for a file a separate process writes. It
		// returns the file even if still absent, so the following read fails.
		for (int i = 0; i < 100 && !file.exists(); i++) {
			Thread.sleep(100);
		}
		return file;
	}

	static class Run {
		final String output;
		final int exitCode;

		Run(String output, int exitCode) {
			this.output = output;
			this.exitCode = exitCode;
		}
	}

	/** Starts java on the upgrader's classes in the folder, types the input, and waits for it to end. */
	static Run java(File folder, String input, String... arguments) throws IOException, InterruptedException {
		// Uses the tests' own Java, with only the upgrader's compiled classes on the class path.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", new File("target/classes").getAbsolutePath()));
		// Arguments follow the class path, so -D options come first, then the main class or source
		// file and its arguments.
		command.addAll(List.of(arguments));
		Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
		// Closing the input after writing gives a program reading the console end of input instead
		// of a wait.
		process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().close();
		// All output is read before waitFor, so a full pipe cannot block the child.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Run(output, process.waitFor());
	}
}
