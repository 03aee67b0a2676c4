/*
 * Upgrades a Tomcat-hosted ERP installation from a remote release server, or hands the run to
 * another upgrader chosen by the "upgrader-type" system property or by words in the JVM class
 * path. In the default path, main builds an Upgrader, may redirect System.out to a file in the
 * Tomcat folder, and relaunches itself elevated unless it is running as admin outside javaw.
 * upgrade then checks the customer name and licence, refreshes Tomcat's lib jars from an extras
 * zip when outdated ones are found, and downloads and unpacks the release. It then stops the
 * Tomcat services, archives the old wars, installs the new ones and restarts the services. The
 * tomcatFolder and outputToFile fields are each resolved once and then reused by every later step.
 */
package com.alrito.upgrader;

import com.alrito.pos.upgrader.POSUpgrader;
import com.alrito.printserve.upgrader.PrintServer;
import com.alrito.upgrader.migrator.Tomcat10Migrator;
import com.alrito.upgrader.migrator.TomcatPathsSelectionDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Upgrader {

	/**
	 * Lives inside the Tomcat folder and is deleted only when upgrade runs to its end, so early
	 * exits leave it in place.
	 */
	public static final String UPGRADER_OUTPUT_FILE_NAME = "upgrader-output.txt";


	
    /**
     * Sent as the upgversion query parameter of the release download request.
     */
    private static final String UPGRADER_VERSION = "master-java-21-v3"; 

    /**
     * Command-line arguments; a non-empty args[0] is taken as the Tomcat folder.
     */
    private String[] args;
    /**
     * Null until getTomcatFolder resolves it; every later step reads this cached value.
     */
    private String tomcatFolder;
	/**
	 * Boxed so that null means not computed yet; see isOutputToFile.
	 */
	private Boolean outputToFile;
	/**
	 * Both streams stay null unless output is redirected; oldOut is restored and out closed at the
	 * end of upgrade.
	 */
	private PrintStream out;
	private PrintStream oldOut;

    public Upgrader(String[] args) {
        this.args = args;
    }

	/**
	 * Builds <tomcat>/bin/<service name>.exe; when no service exe is found the name is empty and
	 * the result is bin/.exe.
	 */
	public static File calcTomcatExeFile(String tomcatPath) {
		return new File(tomcatPath, "bin/" + calcTomcatServiceNameFromPath(tomcatPath) + ".exe");
	}

	/**
	 * Separate entry points let a launcher start these upgraders directly, bypassing main's
	 * property and class-path detection.
	 */
	public static class PrintingServerMain {
		public static void main(String[] args) throws IOException, InterruptedException {
			PrintServer.start(args);
		}
	}

	public static class AttCronMain {
		public static void main(String[] args) throws IOException, InterruptedException {
			AttendanceCronUpgrader.start(args);
		}
	}

	public static class CloudManMain {
		public static void main(String[] args) throws IOException, InterruptedException {
			CloudManUpgrader.start(args);
		}
	}

    /**
     * Dispatch order matters and the first match returns: tomcat10 property, then POS, attendance
     * cron, cloud manager, print server. Because POS is checked before cron, a class path
     * containing both "pos" and "cron" runs the POS upgrader.
     */
    public static void main(String[] args) throws Exception {
		if ("tomcat10".equals(System.getProperty("upgrader-type"))) {
			// args[0] and args[1] are passed when present, otherwise null; the dialog then drives
			// Tomcat10Migrator::migrate with the chosen folders.
			TomcatPathsSelectionDialog.promptForTomcatsFoldersSelection(args.length > 0 ? args[0] : null, args.length > 1 ? args[1] : null,
					Tomcat10Migrator::migrate);
			return;
		}
    	if (isPOSUpgrader()) {
    		POSUpgrader.upgrade(args);
    		return;
    	}
    	if (isAttCron()) {
    		AttendanceCronUpgrader.start(args);
    		return;
    	}
    	if (isCloudMan()) {
    		CloudManUpgrader.start(args);
    		return;
    	}
    	if (isPrintServer()) {
    		PrintServer.start(args);
    		return;
    	}
		// Any Throwable from the default upgrade is printed and also shown to the user with its
		// full stack trace.
		try {
			Upgrader upgrader = new Upgrader(args);
			// Redirects output first; this resolves and caches the Tomcat folder, which may prompt
			// the user, before elevation needs it.
			upgrader.overrideSystemOutIfNeeded();
			String upgraderTomcatFolder = upgrader.getTomcatFolder();
			runAsAdminIfNeeded(upgraderTomcatFolder);
			upgrader.upgrade(args);
		} catch (Throwable e) {
			e.printStackTrace();
			StringWriter out = new StringWriter();
			e.printStackTrace(new PrintWriter(out));
			UIUtils.prompt("Exception happended:" + out.toString());
		}
	}

	/**
	 * Returns at once only for an admin process not running under javaw. Otherwise it writes a
	 * script that relaunches the jar through ShellExecute with "runas" and exits this JVM with
	 * status 0, also on non-Windows systems, where only a message is shown. The relaunched command
	 * uses java rather than javaw, so an elevated child passes this check and carries on.
	 */
	public static void runAsAdminIfNeeded(String upgraderTomcatFolder) throws IOException, InterruptedException {
		if (UIUtils.isAdmin() && !UIUtils.isJavaw()) {
			return;
		}
		// The script goes into the working directory, or the user's home directory when the
		// working directory is not writable.
		Path elevatedRunner = Paths.get("run-nama-upgraded-elevated.js");
		if (!FileUtils.testWrite(elevatedRunner)) {
			elevatedRunner = new File(new File(System.getProperty("user.home")), "run-nama-upgraded-elevated.js").toPath();
		}
		Files.write(elevatedRunner, createElevatedRunnerScript(upgraderTomcatFolder));
		if (Platform.isWindows()) {
			// "cmd /c start" detaches cscript so this process can exit right after launching it.
			ProcessesUtil.runProcessToConsole(new File(upgraderTomcatFolder), "cmd", "/c", "start", "cscript", elevatedRunner.toFile().getAbsolutePath());
		} else {
			UIUtils.msg("Admin not handled in linux systems");
		}
		System.exit(0);
	}

	/**
	 * The FileOutputStream truncates any earlier output file from a previous run.
	 */
	private void overrideSystemOutIfNeeded() throws FileNotFoundException {
		Path upgraderOutput = calcUpgraderOutputFile().toPath();
		if (isOutputToFile()) {
			oldOut = System.out;
			out = new PrintStream(new FileOutputStream(upgraderOutput.toFile()));
			System.setOut(out);
		}
	}
	
	/**
	 * Computed once: true only when the outputtofile property equals "true", ignoring case, and
	 * the output file can be written. A false result is cached too.
	 */
	private boolean isOutputToFile() {
		if (outputToFile != null) {
			return outputToFile;
		}
		return outputToFile = "true".equalsIgnoreCase(System.getProperty("outputtofile")) && FileUtils.testWrite(calcUpgraderOutputFile().toPath());
	}

	private File calcUpgraderOutputFile() {
		return new File(new File(getTomcatFolder()), UPGRADER_OUTPUT_FILE_NAME);
	}

	private static List<String> createElevatedRunnerScript(String tomcatFolder) {
		// Placeholders: {0} the working directory as user.dir, {1} the jar path, {2} the Tomcat
		// folder, which becomes args[0] of the child, and {3} the raw outputtofile property.
		// MessageFormat renders a null property as the text "null", which the child's
		// isOutputToFile treats as false.
		String s = MessageFormat.format(
				"new ActiveXObject(\"Shell.Application\").ShellExecute(\"cmd\", \"/c java \\\"-Duser.dir={0}\\\" \\\"-Doutputtofile={3}\\\" -jar \\\"{1}\\\" \\\"{2}\\\"\", \"\", \"runas\");",
				escapePath(fetchCurrentDir()), escapePath(fetchJarPath()), escapePath(tomcatFolder), System.getProperty("outputtofile"));
		return Arrays.asList(s);
	}

	/**
	 * Exits with status 1 after the prompt when the customer property is missing or empty.
	 */
	private void checkIfCustomerNameIsDefined(String tomcatFolder) throws IOException {
		String customer = getCustomerName(tomcatFolder);
		if (customer == null || customer.isEmpty()) {
			UIUtils.prompt("Please define customer name in nama.properties (customer=xyz)");
			System.exit(1);
		}
	}

	private static String getCustomerName(String tomcatFolder) throws IOException {
		Properties namaProperties = loadNamaPropertiesFromTomcat(tomcatFolder);
		return namaProperties.getProperty("customer");
	}

	/**
	 * A missing property yields "". The three listed values, compared ignoring case, also map to
	 * "", so they use the main release path instead of a sub-release folder.
	 */
	private static String getSubRelease(String tomcatFolder) throws IOException {
		Properties namaProperties = loadNamaPropertiesFromTomcat(tomcatFolder);
		String subRelease =  namaProperties.getProperty("sub-release", "");
        if (subRelease.equalsIgnoreCase("gui3")) {
        	return "";
        }
        if (subRelease.equalsIgnoreCase("zatca2")) {
        	return "";
        }
        if (subRelease.equalsIgnoreCase("new-zatca-jakarta")) {
        	return "";
        }
        return subRelease;
	}
	
	/**
	 * True only when use-alrito-for-nlm equals "true", ignoring case.
	 */
	private static boolean shouldUseAlritoNotCRM(String tomcatFolder) throws IOException {
		Properties namaProperties = loadNamaPropertiesFromTomcat(tomcatFolder);
		if (namaProperties.getProperty("use-alrito-for-nlm") != null) {
	        if ("true".equalsIgnoreCase(namaProperties.getProperty("use-alrito-for-nlm"))) {
	        	return true;
	        }
		}
		return false;
	}

	private static String getSubserver(String tomcatFolder) throws IOException {
		Properties namaProperties = loadNamaPropertiesFromTomcat(tomcatFolder);
		return namaProperties.getProperty("subserver");
	}
	
	/**
	 * Each call reads lib/nama.properties again, so callers never share a loaded copy; a missing
	 * file raises FileNotFoundException.
	 */
	private static Properties loadNamaPropertiesFromTomcat(String tomcatFolder) throws IOException {
		Properties namaProperties = new Properties();
		FileInputStream propertiesStream = new FileInputStream(new File(new File(tomcatFolder), "lib/nama.properties"));
		namaProperties.load(propertiesStream);
		propertiesStream.close();
		return namaProperties;
	}

	/**
	 * Null becomes "". Each backslash or forward slash becomes two backslashes, which inside the
	 * generated JScript string literal reads as one: C:/tomcat is written as C:\\tomcat and used
	 * as C:\tomcat.
	 */
	private static String escapePath(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("\\", "\\\\").replace("/", "\\\\");
	}
	
	private static String fetchJarPath() {
		// Takes the whole runtime class path as the jar path; when started with java -jar, that
		// class path is the jar file itself.
		String classPath = ManagementFactory.getRuntimeMXBean().getClassPath();
		return new File(classPath).getAbsolutePath();
	}
    
	private static String fetchCurrentDir() {
		return new File(".").getAbsolutePath();
	}

	public void upgrade(String[] args) throws Exception {
		this.args = args;
		// Called for its side effect of filling tomcatFolder, which the following lines read
		// directly.
		getTomcatFolder();
		checkIfCustomerNameIsDefined(tomcatFolder);
		if (shouldUseAlritoNotCRM(tomcatFolder)) {
			// Publishes the choice as a system property so other code in this process can read it.
			System.setProperty("use-alrito-com-not-crm", "true");
		}
		List<String> tomcatServiceNames = getTomcatServiceNames(tomcatFolder);
		boolean isOffline = isOffline();
		// Temporary folder for the release zip, the extras zip and the unpacked release; it is
		// deleted during cleanup.
		Path releaseFolder = Files.createTempDirectory("namarelease");
		Path extrasFile = null;
		ProgressHandler progressHandler = new ConsoleProgressHandler(true);
		// With file output, progress goes through FileConsoleProgressHandler and UI messages
		// switch to HTML mode.
		if (isOutputToFile()) {
			progressHandler = new FileConsoleProgressHandler(false);
			UIUtils.activateHTMLMode();
		}
		// Extras-only mode is set by the property or by a class path containing "extras-only". It
		// skips the licence check and returns right after installing extras, without stopping any
		// service.
		boolean handleExtrasOnly = "true".equalsIgnoreCase(System.getProperty("handle-extras-only"))
				|| ManagementFactory.getRuntimeMXBean().getClassPath().toLowerCase().contains("extras-only");
		if (!handleExtrasOnly) {
			checkForLicenceAndRequestNewIfNeeded(tomcatFolder);
		}
		TomcatLibraries libraries = new TomcatLibraries();
		libraries.initTomcatLibraries(tomcatFolder);
		// context.xml is rewritten while the old jars are still present, when mssql-jdbc is older
		// than 11.2 or any log4jdbc jar exists; checked exceptions are wrapped unchecked.
		if (libraries.tomcatOldestVersionOf("mssql-jdbc").isBefore("11.2")
				|| libraries.tomcatOldestVersion_nameContains("log4jdbc").exists()) {
			try {
				fixContextXmlIfNeeded(tomcatFolder);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		String subRelease = getSubRelease(tomcatFolder);
		// For example sub-release "abc" gives "/sub-releases/abc", and an empty sub-release gives
		// "".
		String subReleasePath = subRelease.isEmpty() ? "" : "/sub-releases/" + subRelease;
		// Runs here while Tomcat is still up, and again after the services are stopped.
		deleteDeprecatedLibsFromTomcat(libraries);
		// extrasFile stays null when no library is outdated, which makes handleExtrasFile do
		// nothing.
		if (checkIfShouldUpdateExtras(libraries)) {
			extrasFile = downloadExtrasFile(releaseFolder, isOffline, subReleasePath, progressHandler);
		}
		if (handleExtrasOnly) {
			handleExtrasFile(tomcatFolder, extrasFile);
			System.out.println("Exiting because handle-extras-only was specified");
			return;
		}
		Path releaseFile = Files.createTempFile(releaseFolder, "nama", "release");
		String url = UpgLcMngr.fetchNlmServer() + "/nlm/download.php?rel=current&st=" + getServerToken() + "&subr=" + subRelease + "&upgversion=" + UPGRADER_VERSION;
		if (isOffline) {
			// Offline, the user supplies the path of a release file downloaded by hand from the
			// shown address.
			Files.copy(new File(UIUtils.prompt("Please Specify Release file path\n" + url)).toPath(), releaseFile, StandardCopyOption.REPLACE_EXISTING);
		} else {
			FileDownloader.downloadLarge(url, progressHandler, releaseFile.toFile());
		}

		boolean hasPOS = false;
		// The haspos query answers with text; "\\A" as delimiter reads the whole response as one
		// token. This query is skipped offline, so no POS files are fetched then.
		if (!isOffline) {
			try (Scanner scanner = new Scanner(new URL("https://vendor-updates.example/nlm/cmods?haspos=" + getCustomerName(tomcatFolder)).openStream(),
					"UTF-8").useDelimiter("\\A")) {
				if (scanner.hasNext()) {
					hasPOS = "true".equals(scanner.next().trim());
				}
			}
		}
		// A download of 1 MiB (1048576 bytes) or less is treated as an error reply. Its lines are
		// shown and the process exits 1, waiting for Enter only when output is on the console.
		if (releaseFile.toFile().length() <= 1048576) {
			UIUtils.msg("");
			UIUtils.msg("Could not download release for customer " + getCustomerName(tomcatFolder));
			Files.readAllLines(releaseFile).forEach(UIUtils::msg);
			if (!isOutputToFile()) {
				UIUtils.msg("Press enter key to exit");
				System.in.read();
			}
			System.exit(1);
		}
		FileUtils.unZipIt(releaseFile.toFile(), releaseFolder.toFile());
		// Old release
		File tomcatERPWarFile = new File(new File(getTomcatFolder()), "webapps/erp.war");
		File posZipFile = new File(new File(getTomcatFolder()), "webapps/ROOT/pos.zip");
		File newPosZipFile = new File(new File(getTomcatFolder()), "webapps/ROOT/newpos.zip");
		File tomcatBasicServicesWarFile = new File(new File(getTomcatFolder()), "webapps/basic-services.war");
		File oldReleasesFolder = new File(getTomcatFolder(), "Old-Releases");
		// Millisecond timestamp so each run archives into its own folder.
		File oldReleaseFolder = new File(oldReleasesFolder, "Old-Release-" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
		// Every service is stopped and confirmed stopped before any file under the Tomcat folder
		// is replaced.
		for (String tomcat : tomcatServiceNames) {
			ProcessesUtil.stopService(tomcat);
		}
		ProcessesUtil.waitTillServiceIsStopped(tomcatServiceNames);
		try {
			deleteDeprecatedLibsFromTomcat(libraries);
			handleExtrasFile(tomcatFolder, extrasFile);
			try {
				// Backs up only when both wars exist. Copy failures are reported but do not stop
				// the upgrade.
				if (tomcatBasicServicesWarFile.exists()
						&& tomcatERPWarFile.exists()) {
					UIUtils.msg("Copying old release to the folder " + oldReleaseFolder.getAbsolutePath());
					oldReleaseFolder.mkdirs();
					FileUtils.copy(tomcatBasicServicesWarFile.toPath(), new File(oldReleaseFolder, tomcatBasicServicesWarFile.getName()).toPath());
					FileUtils.copy(tomcatERPWarFile.toPath(), new File(oldReleaseFolder, tomcatERPWarFile.getName()).toPath());
					if (posZipFile.exists()) {
						FileUtils.copy(posZipFile.toPath(), new File(oldReleaseFolder, posZipFile.getName()).toPath());
					}
					if (newPosZipFile.exists()) {
						FileUtils.copy(newPosZipFile.toPath(), new File(oldReleaseFolder, newPosZipFile.getName()).toPath());
					}
				}
			} catch (Exception e) {
				UIUtils.msg("Could not copy old release to the folder " + oldReleaseFolder.getAbsolutePath());
				UIUtils.error(e);
			}
			// Merges the files named in the batch scripts into the new wars before they are copied
			// into webapps.
			runExtractors(new File(releaseFolder.toFile(), "wars"), "extractAll.bat", "extras.bat");
			// Copy new wars
			FileUtils.copy(new File(releaseFolder.toFile(), "wars/erp.war").toPath(), tomcatERPWarFile.toPath());
			FileUtils.copy(new File(releaseFolder.toFile(), "wars/basic-services.war").toPath(), tomcatBasicServicesWarFile.toPath());
			// Removes the unpacked webapp folders so Tomcat deploys from the new wars when it
			// starts.
			FileUtils.deleteDir(new File(new File(getTomcatFolder()), "webapps/erp"));
			FileUtils.deleteDir(new File(new File(getTomcatFolder()), "webapps/basic-services"));
			FileUtils.deleteDir(new File(new File(getTomcatFolder()), "webapps/erp5"));
			new File(new File(getTomcatFolder()), "webapps/erp5.war").delete();
		} finally {
			// the services are started again even when the upgrade fails
			for (String tomcat : tomcatServiceNames) {
				ProcessesUtil.startService(tomcat);
			}
		}
		// Cleanup
		FileUtils.deleteDir(releaseFolder.toFile());
		if (extrasFile != null) {
			extrasFile.toFile().delete();
		}
		// Delete temp folder
		FileUtils.deleteDir(new File(new File(getTomcatFolder()), "temp"), true);
		// Up to 30 passes; each pass restarts any service that is not running and ends the loop
		// once a pass finds all running. The condition does all the work, so the body is empty.
		for (int tries = 0; tries < 30 && makeSureTomcatIsRunningBeforeExit(tomcatServiceNames); tries++) {
		}
		// The POS zips are fetched after Tomcat is restarted and overwrite the files under
		// webapps/ROOT. The first zip's name is built from the version string the server returns,
		// as pos<version>.zip.
		if (hasPOS) {
			String latestVersion;
			try (Scanner scanner = new Scanner(
					new URL(UpgLcMngr.fetchNlmServer() + "/nlm/download.php?releasename=get&subr=" + subRelease).openStream(), "UTF-8").useDelimiter("\\A")) {
				latestVersion = scanner.next();
			}
			FileDownloader.downloadLarge("https://vendor-updates.example" + subReleasePath + "/bin/pos/pos" + latestVersion + ".zip", progressHandler, posZipFile);
			FileDownloader.downloadLarge("https://vendor-updates.example/bin/newpos/pos.zip", progressHandler, newPosZipFile);
		}
		// Restores the console stream before the output file is closed and deleted.
		if (oldOut != null) {
			System.setOut(oldOut);
		}
		if (out != null) {
			out.close();
		}
		calcUpgraderOutputFile().delete();
	}

	private static void fixContextXmlIfNeeded(String tomcatFolder) throws ParserConfigurationException, SAXException, IOException, TransformerException {
		File file = new File(new File(tomcatFolder), "conf/context.xml");
		Document doc = loadXmlFile(file);
		NodeList resources = doc.getElementsByTagName("Resource");
		for (int i = 0; i < resources.getLength(); i++) {
			Node item = resources.item(i);
			if ("jdbc/nama".equals(item.getAttributes().getNamedItem("name").getNodeValue())) {
				Node url = item.getAttributes().getNamedItem("url");
				String value = url.getNodeValue();
				if (!value.trim().endsWith(";")) {
					value = value + ";";
				}
				if (!value.toLowerCase().contains("encrypt=true;")) {
					value = value + "encrypt=true;";
				}
				if (!value.toLowerCase().contains("trustservercertificate=true;")) {
					value = value + "trustServerCertificate=true;";
				}
				if (value.contains("log4jdbc:")) {
					value = value.replace("log4jdbc:", "");
				}
				url.setNodeValue(value);
				Node driver = item.getAttributes().getNamedItem("driverClassName");
				driver.setNodeValue("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			}
		}
		saveXmlFile(doc, file);
	}

	/**
	 * Parses with secure processing and external entities disabled, and drops comments. A document
	 * loaded here and saved by saveXmlFile therefore has no XML comments. normalize merges
	 * adjacent text nodes.
	 */
	public static Document loadXmlFile(File file) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setIgnoringComments(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(file);
		doc.getDocumentElement().normalize();
		return doc;
	}
	
	/**
	 * A default Transformer copies the DOM unchanged and overwrites the given file.
	 */
	public static void saveXmlFile(Document doc, File file) throws TransformerException {
		// Save the document back to the XML file
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(file);
		transformer.transform(source, result);
	}

	/**
	 * Offline, the user supplies the path of an extras zip downloaded by hand; online, the path
	 * returned by the downloader is used.
	 */
	private static Path downloadExtrasFile(Path releaseFolder, boolean isOffline, String subReleasePath, ProgressHandler progressHandler)
			throws IOException, InterruptedException {
		UIUtils.msg("Found Old Dependency Version, downloading new version");
		Path extrasFile = Files.createTempFile(releaseFolder, "nama", "extras");
		String url = "https://vendor-updates.example" + subReleasePath + "/bin/extras/extras.zip";
		if (isOffline) {
			Files.copy(new File(UIUtils.prompt("Please Specify Extras file path\n" + url)).toPath(), extrasFile, StandardCopyOption.REPLACE_EXISTING);
		} else {
			extrasFile = FileDownloader.downloadLarge(url, progressHandler, extrasFile.toFile()).toPath();
		}
		return extrasFile;
	}

	/**
	 * Used for Tomcat 10 migration: it always downloads extras online, whatever the library
	 * versions, installs them and rewrites context.xml.
	 */
	public static void migrateExtrasAndContextForTomcat10(String tomcatFolder) throws Exception {
		String subRelease = getSubRelease(tomcatFolder);
		String subReleasePath = subRelease.isEmpty() ? "" : "/sub-releases/" + subRelease;
		Path releaseFolder = Files.createTempDirectory("namarelease");
		Path extrasFile = downloadExtrasFile(releaseFolder, false, subReleasePath, new ConsoleProgressHandler(true));
		handleExtrasFile(tomcatFolder, extrasFile);
		fixContextXmlIfNeeded(tomcatFolder);
	}

	/**
	 * Does nothing for a null extrasFile. Otherwise it unpacks the zip into the Tomcat folder
	 * using the listed entry paths, then scans both Tomcat's libraries and the zip's libraries,
	 * runs deleteOldTomcatLibraries, and removes all versions of sqljdbc, log4jdbc-prefixed jars
	 * and log4j.
	 */
	private static void handleExtrasFile(String tomcatFolder, Path extrasFile) throws IOException {
		if (extrasFile != null) {
			FileUtils.unZipIt(extrasFile.toFile(), tomcatFolder,
					"extras/tomcat-server/", "extras/dev-deps",
					"extras/tomcat-server/conf");
			TomcatLibraries libraries = new TomcatLibraries();
			libraries.initTomcatLibraries(tomcatFolder);
			libraries.initZipFileLibraries(extrasFile.toFile().getAbsolutePath());
			libraries.deleteOldTomcatLibraries();
			libraries.deleteAllVersionsOfTomcatLibraryIfFound("sqljdbc");
			libraries.deleteAllVersionsOfTomcatLibraryIfFound_nameStartsWith("log4jdbc");
			libraries.deleteAllVersionsOfTomcatLibraryIfFound("log4j");
		}
	}

	/**
	 * Asks UpgLcMngr for a fresh token on each call; it is placed in the release download request.
	 */
	private String getServerToken() {
		return new UpgLcMngr(tomcatFolder).getServerToken();
	}

	/**
	 * A valid licence returns at once. An invalid existing licence shows the reason and exits 1.
	 * With no licence in HTML mode the process exits 1, since file output has no interactive
	 * prompts. Otherwise a typed key is checked and installed, and an empty entry makes the code
	 * request a key and wait for approval.
	 */
	private void checkForLicenceAndRequestNewIfNeeded(String tomcatFolder) throws IOException, InterruptedException {
		UpgLcMngr manager = new UpgLcMngr(tomcatFolder);
		if (manager.invalid()) {
			if (manager.noLicence()) {
				if (UIUtils.isHtmlMode()) {
					UIUtils.msg("There is no licence defined for this server, please upgrade using the upgrader jar manually");
					System.exit(1);
				} else {
					String subServer = getSubserver(getTomcatFolder());
					String customerName = getCustomerName(getTomcatFolder());
					String key = UIUtils.prompt(
							"There is no licence defined, if you have a key please type it here, otherwise press enter and the system will try to request a licence automatically");
					if (CryptoUtils.isNotEmptyOrNull(key)) {
						String validationResult = UpgLcMngr.checkKey(key);
						// Only the exact reply "valid", ignoring case, installs the key; any other
						// reply is shown and the process exits -1.
						if ("valid".equalsIgnoreCase(validationResult)) {
							UpgLcMngr.installKey(tomcatFolder, key);
							return;
						} else {
							UIUtils.prompt("Key invalid - Reason: "  + validationResult);
							System.exit(-1);
							return;
						}
					}
					UIUtils.msg("The system will try to request a licence for the customer " + getCustomerName(tomcatFolder));
					String customerSubServers = UpgLcMngr.fetchSubServers(customerName);
					// Asks for a sub server only when nama.properties defines none and the server
					// lists some for this customer. The user gets three attempts; with the list
					// "1,2", typing "3" is rejected and cleared.
					if (CryptoUtils.isEmptyOrNull(subServer) && CryptoUtils.isNotEmptyOrNull(customerSubServers)) {
						List<String> subServers = Arrays.asList(customerSubServers.split(","));
						int count = 0;
						do {
							count++;
							subServer = UIUtils.prompt("Type the sub server id, it has to be one of the following: " + customerSubServers);
							if (CryptoUtils.isEmptyOrNull(subServer)) {
								UIUtils.msg("You must specify a subserver");
							} else if (!subServers.contains(subServer.trim())) {
								UIUtils.msg("The sub server " + subServer + " is not a valid sub server for the customer " + customerName);
								subServer = "";
							}
						} while (CryptoUtils.isEmptyOrNull(subServer.trim()) && count < 3);
						if (CryptoUtils.isEmptyOrNull(subServer)) {
							UIUtils.msg("The system requested that you provide a valid sub server for THREE times and you are ignoring that request, please contact technical support");
							System.exit(-1);
						}
					}
					String keyId = UpgLcMngr.requestKey(customerName, subServer, "upgrader");
					// Replies containing a space are error text rather than a key id.
					if (keyId.contains(" ")) { // not a key id so it is error
						UIUtils.prompt("Could not request a key, reason: " + keyId);
						System.exit(-1);
						return;
					}
					int trials = 1;
					String fetchedKey;
					// Polls every five seconds with no upper limit until a non-empty reply
					// arrives. Dots follow trials % 10, so trial 12 shows two dots; "\r" redraws
					// the same console line.
					do {
						StringBuilder dots = new StringBuilder();
						for (int i = 0; i < trials % 10; i++) {
							dots.append(".");
						}
						UIUtils.msg("\rWaiting for the key request to be approved" + dots);
						Thread.sleep(5000);
						fetchedKey = UpgLcMngr.tryFetchKey(keyId);
						trials++;
					} while (CryptoUtils.isEmptyOrNull(fetchedKey));
					UIUtils.msg("");
					// A reply containing a space is an error message, not a key.
					if (fetchedKey.contains(" ")) { // it is error
						UIUtils.prompt("Could not obtain key, reason: " + fetchedKey);
						System.exit(-1);
						return;
					}
					UpgLcMngr.installKey(tomcatFolder, fetchedKey);
				}
			} else {
				UIUtils.prompt("Invalid Licence - Can not Upgrade - Reason: " + manager.invalidReason());
				System.exit(1);
			}
		}
	}

	/**
	 * Returns true when any service was not RUNNING and a restart was attempted, so the caller
	 * runs another pass; each restart waits two seconds first.
	 */
	private boolean makeSureTomcatIsRunningBeforeExit(List<String> tomcatServiceNames) throws IOException, InterruptedException {
		boolean anyNotRunning = false;
		for (String tomcat : tomcatServiceNames) {
			UIUtils.msg("Ensuring that service " + tomcat + " is running");
			ProcessesUtil.ServiceStatus serviceStatus = ProcessesUtil.getServiceStatus(tomcat);
			if (serviceStatus != ProcessesUtil.ServiceStatus.RUNNING) {
				UIUtils.msg("The service " + tomcat + " is not running, trying to start it again");
				anyNotRunning = true;
				Thread.sleep(2000);
				ProcessesUtil.startService(tomcat);
			} else {
				UIUtils.msg("Service " + tomcat + " is running, nothing to do");
			}
		}
		return anyNotRunning;
	}

	/**
	 * The first outdated or unwanted library found is reported and returns true. An event-bus jar
	 * of 15288 bytes or less counts as old.
	 */
	private boolean checkIfShouldUpdateExtras(TomcatLibraries libraries) {
		if (libraries.tomcatOldestVersionOf("mssql-jdbc").isBefore("11.2")) {
			UIUtils.msg("mssql-jdbc is old");
			return true;
		}
		if (libraries.tomcatOldestVersionOf("protobuf-java").isBefore("4.29")) {
			UIUtils.msg("protobuf-java is old");
			return true;
		}
		if (libraries.tomcatOldestVersionOf("p6spy").isBefore("3.9.1")) {
			UIUtils.msg("P6Spy missing");
			return true;
		}
		if (libraries.tomcatOldestVersion_nameStartsWith("slf4j-api").isBefore("2")) {
			UIUtils.msg("sl4j exists, should be deleted");
			return true;
		}
		if (libraries.tomcatOldestVersion_nameStartsWith("log4jdbc").exists()) {
			UIUtils.msg("log4jdb exists, should be deleted");
			return true;
		}
		if (libraries.tomcatOldestVersion_nameStartsWith("mysql-connector-java").exists()) {
			UIUtils.msg("mysql-connector-java exists, should be deleted");
			return true;
		}
		if (libraries.tomcatOldestVersion_nameStartsWith("nama-event-bus").fileSize() <= 15288) {
			UIUtils.msg("nama-event-bus is old, should be updated");
			return true;
		}
		return false;
	}

	/**
	 * Removes sqljdbc only at exactly version 4.0, and removes mysql-connector-java in any
	 * version. Then every prefix in the list removes all matching libraries.
	 */
	private static void deleteDeprecatedLibsFromTomcat(TomcatLibraries libraries) {
		// Delete the ones with inappropriate version
		if (libraries.tomcatOldestVersionOf("sqljdbc").isSameAs("4.0")) {
			UIUtils.msg("sql-jdbc version 4.0 exists, deleting it");
			libraries.deleteAllVersionsOfTomcatLibraryIfFound("sqljdbc");
		}
		if (libraries.tomcatOldestVersionOf("mysql-connector-java").exists()) {
			UIUtils.msg("mysql-connector-java exists, deleting it");
			libraries.deleteAllVersionsOfTomcatLibraryIfFound("mysql-connector-java");
		}
		// Name prefixes of libraries to delete from tomcat
		List<String> toDeletePrefixes = Arrays.asList(
				"ant", "itext", "avalon", "groovy", "barbecue", "barcode4j",
				"batik", "commons", "core", "curvesapi", "jackson-dataformat", "jasperreports",
				"jcommander", "jcommon", "jfreechart", "jline", "jquery", "junit",
				"openpdf", "opentest", "picocli", "poi", "qdox",
				"stax2", "testng", "woodstox", "xml-apis", "xmlbeans", "xmlgraphics",
				"slf4j-log4j12",
				"jackson-databind",
				"jackson-core",
				"jackson-annotations"
		);
		for (String libPrefix : toDeletePrefixes) {
			if (libraries.tomcatOldestVersion_nameStartsWith(libPrefix).exists()) {
				UIUtils.msg(libPrefix + " exists, deleting it");
				libraries.deleteAllVersionsOfTomcatLibraryIfFound_nameStartsWith(libPrefix);
			}
		}
	}

	/**
	 * Reads the lines starting with "jar -uf " in each batch file, splits the rest on spaces,
	 * strips quotes and drops empty tokens. The first token is the war and the others are files
	 * relative to warsFolder. Example: jar -uf "erp.war" a/b.class  c.txt gives erp.war mapped to
	 * [a/b.class, c.txt]. A missing batch file is only reported.
	 */
	private void runExtractors(File warsFolder, String... batFiles) throws IOException {
		Map<String, List<String>> fileNewEntries = new HashMap<>();
		for (String batFile : batFiles) {
			File file = new File(warsFolder, batFile);
			if (!file.exists()) {
				UIUtils.msg("Could not find file " + file.getAbsoluteFile());
				continue;
			}
			List<String> lines = Files.readAllLines(file.toPath());
			for (String line : lines) {
				if (line != null && !line.trim().isEmpty() && line.startsWith("jar -uf ")) {
					line = line.substring("jar -uf ".length());
					List<String> parts = new ArrayList<>(Arrays.asList(line.split(" ")));
					// Walks backwards so removing an empty token does not shift tokens not yet
					// visited.
					for (int i = parts.size() - 1; i >= 0; i--) {
						String part = parts.get(i);
						if (part == null || part.trim().isEmpty()) {
							parts.remove(i);
						} else {
							part = part.trim();
							if (part.startsWith("\"")) {
								parts.set(i, part = part.substring(1));
							}
							if (part.endsWith("\"")) {
								parts.set(i, part = part.substring(0, part.length() - 1));
							}
						}
					}
					String warFileToAddTo = parts.remove(0);
					fileNewEntries.computeIfAbsent(warFileToAddTo, k -> new ArrayList<>()).addAll(parts);
				}
			}
		}

		for (Map.Entry<String, List<String>> entry : fileNewEntries.entrySet()) {
			// Entries from both batch files are merged per war and duplicates dropped through a
			// HashSet, which loses their order; each war is then updated in one call.
			entry.setValue(new ArrayList<>(new HashSet<>(entry.getValue())));
			File[] newEntries = entry.getValue().stream().map(s -> new File(warsFolder, s)).toArray(File[]::new);
			ProcessesUtil.addFilesToZipFile(new File(warsFolder, entry.getKey()), warsFolder, newEntries);
		}

	}

	/**
	 * Plain substring test on the lowercased class path.
	 */
	private static boolean isAttCron() {
		String classPath = ManagementFactory.getRuntimeMXBean().getClassPath();
		return classPath.toLowerCase().contains("cron");
	}

	private static boolean isCloudMan() {
		String classPath = ManagementFactory.getRuntimeMXBean().getClassPath();
		return classPath.toLowerCase().contains("cloudman");
	}

	/**
	 * An explicit upgrader-type decides, and "nama", "tomcat10" and "printing-server" force false.
	 * Any other value, or none, falls back to a class path containing "pos".
	 */
	public static boolean isPOSUpgrader() {
		if ("pos".equals(System.getProperty("upgrader-type"))) {
			return true;
		}
		if ("tomcat10".equals(System.getProperty("upgrader-type"))) {
			return false;
		}
		if ("nama".equals(System.getProperty("upgrader-type"))) {
			return false;
		}
		if ("printing-server".equals(System.getProperty("upgrader-type"))) {
			return false;
		}
		String classPath = ManagementFactory.getRuntimeMXBean().getClassPath();
		return classPath.toLowerCase().contains("pos");
	}

	/**
	 * Same scheme as isPOSUpgrader: "printing-server" forces true and the other known types force
	 * false; otherwise the class path must contain "print".
	 */
	public static boolean isPrintServer() {
		if ("printing-server".equals(System.getProperty("upgrader-type"))) {
			return true;
		}
		if ("tomcat10".equals(System.getProperty("upgrader-type"))) {
			return false;
		}
		if ("pos".equals(System.getProperty("upgrader-type"))) {
			return false;
		}
		if ("nama".equals(System.getProperty("upgrader-type"))) {
			return false;
		}
		String classPath = ManagementFactory.getRuntimeMXBean().getClassPath();
		return classPath.toLowerCase().contains("print");
	}

	/**
	 * "offline" in the class path wins and "online" forces online mode; otherwise the mode follows
	 * a reachability test of the update host.
	 */
	private boolean isOffline() {
		String classPath = ManagementFactory.getRuntimeMXBean().getClassPath();
		if (classPath.toLowerCase().contains("offline")) {
			return true;
		} else if (classPath.toLowerCase().contains("online")) {
			return false;
		}
		return !isAlritoReachable();
	}

	private boolean isAlritoReachable() {
		// Waits up to 5000 ms; any exception, such as an unknown host, counts as unreachable
		// without printing a message.
		try {
			InetAddress address = InetAddress.getByName("vendor-updates.example");
			if (address.isReachable(5000)) {
				return true;
			} else {
				System.err.println("vendor-updates.example not reachable, you will have to provide locally downloaded files");
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * On non-Windows systems a non-empty tomcatservice property is used. Otherwise the name comes
	 * from the exe in bin, and as a last resort every service with "tomcat" in its name is stopped
	 * and restarted.
	 */
	private List<String> getTomcatServiceNames(String tomcatFolder) throws IOException, InterruptedException {
		if (!Platform.isWindows()) {
			Properties namaProperties = loadNamaPropertiesFromTomcat(tomcatFolder);
			String definedTomcat = namaProperties.getProperty("tomcatservice");
			if (definedTomcat != null && !definedTomcat.isEmpty()) {
				return Arrays.asList(definedTomcat);
			}
		}
		String definedTomcat = calcTomcatServiceNameFromPath(tomcatFolder);
		if (!definedTomcat.isEmpty()) {
			return List.of(definedTomcat);
		}
		return getAvailableTomcatServices();
	}
	
	/**
	 * Accepts either the Tomcat root or its bin folder. It takes the first .exe whose name does
	 * not end in w.exe, in listFiles order: bin holding tomcat9.exe and tomcat9w.exe gives
	 * "tomcat9". It returns "" when bin cannot be listed or has no such exe.
	 */
	public static String calcTomcatServiceNameFromPath(String tomcatPath) {
		File current = new File(tomcatPath).getAbsoluteFile();
		if (current.getName().equals("bin")) {
			current = current.getParentFile();
		}
		File bin = new File(current, "bin");
		File[] binFiles = bin.listFiles();
		if (binFiles == null) {
			return "";
		}
		File tomcatServiceExe = Arrays.stream(binFiles)
		.filter(f -> f.getName().toLowerCase().endsWith(".exe"))
		.filter(f -> !f.getName().toLowerCase().endsWith("w.exe")) // Does not catch service for tomcat10w.exe
		.findFirst().orElse(null);
		if (tomcatServiceExe == null) {
			return "";
		}
		return tomcatServiceExe.getName().substring(0, tomcatServiceExe.getName().length() - ".exe".length());
	}

	public static List<String> getAvailableTomcatServices() throws IOException, InterruptedException {
		// Runs the Windows service query and keeps each SERVICE_NAME line whose name contains
		// "tomcat", ignoring case.
		List<String> lines = ProcessesUtil.runProcessAndGetOutput("sc", "queryex", "type=", "service", "state=", "all");
		List<String> services = new ArrayList<>();
		for (String line : lines) {
			if (line.startsWith("SERVICE_NAME: ")) {
				String substring = line.substring("SERVICE_NAME: ".length());
				if (substring.toLowerCase().contains("tomcat")) {
					services.add(substring);
				}
			}
		}
		return services;
	}

	/**
	 * Resolution order: cached value, non-empty args[0], then the working directory when it holds
	 * conf, lib and webapps, then a prompt. The working-directory case yields its absolute path
	 * ending in ".", and any prompt answer is cached, even an empty one.
	 */
	private String getTomcatFolder() {
		if (tomcatFolder != null) {
			return tomcatFolder;
		}
		if (args.length > 0 && args[0] != null && !args[0].isEmpty()) {
			tomcatFolder = args[0];
		}
		if (tomcatFolder == null &&
				new File("./conf").exists() &&
				new File("./lib").exists() &&
				new File("./webapps").exists()
		) {
			tomcatFolder = new File(new File("./webapps").getParent()).getAbsolutePath();
		}
		if (tomcatFolder == null) {
			tomcatFolder = UIUtils.prompt("Please specify tomcat folder:");
		}
		return tomcatFolder;
	}

}
