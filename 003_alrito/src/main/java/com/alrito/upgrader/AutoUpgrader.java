/*
 * Starts an external upgrader process, allowing only one per JVM, on behalf of an
 * UpgradeInfoProvider that supplies versions, settings and a sink for error messages. The static
 * writer doubles as the running flag and collects the launched process's output; upgrade is
 * synchronized so two callers cannot both pass the check. Before launching it asks the server for
 * the latest release and checks the provider's settings, reporting every problem found rather than
 * stopping at the first. getStatus reads the upgrader's output file instead of the in-memory
 * writer.
 */
package com.alrito.upgrader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Stream;

public class AutoUpgrader {
	private static ByteArrayOutputStream writer;
	private static Date startedAt;

	public static synchronized void upgrade(UpgradeInfoProvider upgradeInfoProvider) {
		try {
			// Nothing in this class clears writer after a successful launch, so every later call
			// in the same JVM only reports the earlier start and the current status.
			if (writer != null) {
				upgradeInfoProvider.errorMsg("There is already an upgrader started at " + startedAt);
				upgradeInfoProvider.errorMsg(getStatus());
				return;
			}
			writer = new ByteArrayOutputStream();
			startedAt = new Date();
			// Errors accumulate in this flag so each failed check prints its message before the
			// single early return.
			boolean error = !upgradeInfoProvider.canMakeUpgrade();
			String latestRelease;
			// The sub-release is concatenated as-is, so a null value is sent as "subr=null"; the
			// "\A" delimiter reads the whole body as the version string.
			try (Scanner scanner = new Scanner(new URL(upgradeInfoProvider.fetchCrmAlritoUrl()
					+ "/nlm/download.php?releasename=get&subr=" + upgradeInfoProvider.getSubRelease()).openStream(), "UTF-8")
					.useDelimiter("\\A")) {
				latestRelease = scanner.next();
			}

			String current = upgradeInfoProvider.getApplicationVersion();
			// A forced update skips the version comparison entirely; otherwise equal versions,
			// ignoring case, end the attempt.
			if (latestRelease.equalsIgnoreCase(current) && !upgradeInfoProvider.isForcedUpdate()) {
				upgradeInfoProvider.errorMsg("You already have latest release");
				if (!upgradeInfoProvider.isForcedUpdate())
					error = true;
			}
			if (upgradeInfoProvider.getCustomerName() == null || upgradeInfoProvider.getCustomerName().isEmpty()) {
				upgradeInfoProvider.errorMsg("You must specify customer name in nama.properties (customer=xyz),");
				upgradeInfoProvider.errorMsg(" you can use this url to set the customer name remotely");
				upgradeInfoProvider.errorMsg("test?setprop=customer@@@customername");
				error = true;
			}
			if (upgradeInfoProvider.getTomcatServiceName() == null || upgradeInfoProvider.getTomcatServiceName().isEmpty()) {
				upgradeInfoProvider.errorMsg("You must specify tomcat service name in nama.properties (tomcatservice=tomcatxxx)");
				upgradeInfoProvider.errorMsg("You can use this url to set the service name remotely");
				// One ready-made setprop line is printed for each Tomcat service found on the
				// machine.
				List<String> availableTomcatServices = Upgrader.getAvailableTomcatServices();
				for (String tomcat : availableTomcatServices) {
					upgradeInfoProvider.errorMsg("test?setprop=tomcatservice@@@" + tomcat);
				}
				error = true;
			}
			if (error) {
				writer = null;
				return;
			}

			File workingDirectory = new File(".");
			// The parent of the absolute "." path is the working directory; when it is named "bin"
			// its parent is used, so the jar lands beside the bin folder.
			workingDirectory = workingDirectory.getAbsoluteFile().getParentFile();
			if (workingDirectory.getAbsoluteFile().getName().equalsIgnoreCase("bin"))
				workingDirectory = workingDirectory.getParentFile();

			File jarFile = new File(workingDirectory, upgradeInfoProvider.JAR_NAME());
			jarFile.delete();
			String upgraderPath = "bin/";
			// A sub-release "x" changes the download path from "bin/" to "sub-releases/x/bin/".
			if (upgradeInfoProvider.getSubRelease() != null && !upgradeInfoProvider.getSubRelease().isEmpty()) {
				upgraderPath = "sub-releases/" + upgradeInfoProvider.getSubRelease() + "/bin/";
			}
			jarFile = FileDownloader.download("https://vendor.example/" + upgraderPath + upgradeInfoProvider.JAR_NAME(),
					new ConsoleProgressHandler(), jarFile);
			// The override only changes where the process runs; the jar has already been saved in
			// the directory computed above.
			if (upgradeInfoProvider.getWorkingDirectory() != null && !upgradeInfoProvider.getWorkingDirectory().isEmpty())
				workingDirectory = new File(upgradeInfoProvider.getWorkingDirectory());
			upgradeInfoProvider.upgradeAboutToStart();
			String debugParam = System.getProperty("dbg-upgraer-param");
			// A harmless dummy -D option fills the slot when no debug parameter is given, so the
			// argument list always has the same shape.
			if (debugParam == null || debugParam.isEmpty())
				debugParam = "-DxDummyPNama=y";
			boolean outputToFile = upgradeInfoProvider != null && upgradeInfoProvider.outputToFile();
			// On Windows "cmd /c start" opens a separate console; elsewhere nohup keeps the
			// upgrader alive independently of this process.
			if (Platform.isWindows())
				ProcessesUtil.runProcessToStream(writer, workingDirectory, "cmd", "/c", "start", "java", debugParam,
						"-Doutputtofile=" + outputToFile,
						"-jar", jarFile.getAbsolutePath());
			else
				ProcessesUtil.runProcessToStream(writer, workingDirectory, "nohup", "java", debugParam,
						"-Doutputtofile=" + outputToFile,
						"-jar", jarFile.getAbsolutePath());
		} catch (Exception e) {
			// Clearing both fields lets a later call try again; the cause is rethrown wrapped in a
			// RuntimeException.
			startedAt = null;
			writer = null;
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the upgrader's output file with each line followed by '\n', or a fixed message when
	 * the file does not exist.
	 */
	public static String getStatus() throws IOException {
		File file = new File(Upgrader.UPGRADER_OUTPUT_FILE_NAME);
		if (!file.exists())
			return "No upgrader is running";
		StringBuilder builder = new StringBuilder();
		try (Stream<String> lines = Files.lines(file.toPath())) {
			lines.forEach(line -> builder.append(line).append('\n'));
		}
		return builder.toString();
	}

}
