/*
 * Replaces the local POS application with a freshly downloaded release, or fetches and launches a
 * separate upgrader jar, or installs a new-format POS into a newPOS subfolder of the working
 * directory. The main path through upgrade is: confirm with the user, choose the release source
 * from the properties file, download the zip, stop the running POS and delete its jar, unzip,
 * relaunch, then exit the JVM. A running POS is stopped by a text command sent over a local socket
 * on port 9999. The new-POS path runs on its own daemon thread and reports failures through the
 * caller's exception handler.
 */
package com.alrito.pos.upgrader;

import com.alrito.upgrader.ConsoleProgressHandler;
import com.alrito.upgrader.FileDownloader;
import com.alrito.upgrader.FileUtils;
import com.alrito.upgrader.ProcessesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Scanner;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

public class POSUpgrader {
	private static final String POS_UPGRADER_JAR_NAME = "nama-pos-upgrader.jar";

	public static void upgrade(String[] args) {
		// The launch in downloadUpgraderAndStartIt passes -DsystemCall=true, so a process started
		// that way skips the dialog; with the property absent or any other value the user is asked
		// first.
		String systemCall = System.getProperty("systemCall");
		if (systemCall == null || !systemCall.equalsIgnoreCase("true")) {
			int dialogResult = showConfirmationDialog();
			if (dialogResult != JOptionPane.YES_OPTION)
				return;
		}
		try {
			POSUpgraderSplashScreen screen = new POSUpgraderSplashScreen("تنزيل أخر أصدار نقاط بيع ",
					"POS Download");
			Properties properties = loadProperties();
			// The property is trimmed and defaults to false; "1" or any case of "true" (via
			// Boolean.parseBoolean) selects the configured server.
			String useDomainServerForRelease = properties.getProperty("useDomainServerForRelease", "false").trim();
			boolean useDomainServer = useDomainServerForRelease.equals("1")
					|| Boolean.parseBoolean(useDomainServerForRelease);

			// This placeholder only survives when the configured server is used, giving the local
			// file name "pos-from-server.zip".
			String latestVersion = "-from-server";
			if (!useDomainServer)
				try (Scanner scanner = new Scanner(new URL("https://nlm.vendor.example/nlm/download.php?releasename=get").openStream(),
						"UTF-8").useDelimiter("\\A")) {
					latestVersion = scanner.next();
				}

			String posLatestName = "pos" + latestVersion;
			File releaseFile = new File(posLatestName + ".zip");
			// Removes any zip left over from an earlier run before downloading again.
			releaseFile.delete();

			if (useDomainServer) {
				// The server URL must be present when the configured server is chosen; without it
				// the failure lands in the outer catch and the process exits.
				String serverURL = properties.getProperty("namaServerURL").trim();
				// Ensures a trailing slash so "pos.zip" is appended as a path segment, e.g.
				// "host/app" becomes "host/app/pos.zip".
				if (!serverURL.endsWith("/"))
					serverURL = serverURL + "/";
				releaseFile = FileDownloader.download(serverURL + "pos.zip", screen, releaseFile);
			}

			else
				releaseFile = FileDownloader.download("https://vendor.example/bin/pos/" + posLatestName + ".zip", screen,
						releaseFile);
			File file = new File("pos-0.0.1-SNAPSHOT-jfx.jar");
			// Each pass asks the running POS to shut down and tries to delete its jar, waiting a
			// second after a failed delete; the loop ends only once the jar no longer exists, so
			// when it never existed the first failed delete is followed by one sleep and then the
			// exit.
			do {
				shutDownRunningInstance();
				if (!file.delete()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					System.out.println("Could not delete pos jar, retrying in 1 second");
				}

			} while (file.exists());
			FileUtils.unZipIt(releaseFile, ".", "pos");
			releaseFile.delete();
			launchPosApp();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after success and after any caught failure alike, so this process always ends
		// here unless the user declined.
		System.exit(0);
	}

	public static void shutDownRunningInstance() {
		try {
			// The command is sent to the local host address, not the loopback interface, on port
			// 9999.
			Socket clientSocket = new Socket(InetAddress.getLocalHost(), 9999);
			OutputStream out = clientSocket.getOutputStream();
			out.write("SHUTDOWN-POS\n".getBytes());
			out.close();
			clientSocket.close();
		} catch (ConnectException e) {
			System.out.println("No running instance of POS was found.");
		} catch (IOException e) {
			System.err.println("Could not notify instance to shutdown, attempting release downlaod any way");
			e.printStackTrace();
		}
	}

	public static void downloadUpgraderAndStartItWithoutConfirmation() {
		downloadUpgraderAndStartIt(false);
	}

	public static void downloadUpgraderAndStartIt() {
		downloadUpgraderAndStartIt(true);
	}

	private static void downloadUpgraderAndStartIt(boolean showConfirmation) {
		try {
			if (showConfirmation) {
				int dialogResult = showConfirmationDialog();
				if (dialogResult != JOptionPane.YES_OPTION)
					return;
			}
			// The parent of the absolute "." path is the working directory itself.
			File downloadDirectory = new File(".").getAbsoluteFile().getParentFile();

			File jarFile = new File(downloadDirectory, POS_UPGRADER_JAR_NAME);
			jarFile.delete();

			jarFile = FileDownloader.download("https://vendor.example/bin/" + POS_UPGRADER_JAR_NAME, new ConsoleProgressHandler(),
					jarFile);
			// "cmd /c start" opens the jar in a separate Windows console; posFolder is quoted so a
			// path containing spaces stays one argument.
			ProcessesUtil.runProcessToConsole(downloadDirectory, "cmd", "/c", "start", "java",
					"-DposFolder=\"" + downloadDirectory + "\"", "-DsystemCall=true", "-jar", jarFile.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void runUpgraderForNewPos(BiConsumer<String, String> settingsCopier,
			Consumer<Exception> exceptionHandler) {
		downloadNewPOSIFNotFoundAndRunIt(settingsCopier, exceptionHandler);
	}

	private static void downloadNewPOSIFNotFoundAndRunIt(BiConsumer<String, String> settingsCopier,
			Consumer<Exception> exceptionHandler) {
		// Runs off the calling thread; the thread is a daemon, so the JVM can exit without waiting
		// for the download.
		Runnable runnable = () -> {
			try {
				String currentDir = new File("").getAbsolutePath();
				Path newPosDir = Paths.get(currentDir + "\\newPOS");
				// An existing newPOS folder is taken as an installed new POS: settings are copied,
				// it is launched and the current instance is told to shut down, with no download.
				if (Files.exists(newPosDir)) {
					settingsCopier.accept(currentDir, newPosDir.toString());
					ProcessesUtil.runProcessToConsole(newPosDir.toFile(), "cmd", "/c", "start", "pos-launcher.exe");
					shutDownRunningInstance();
					return;
				}
				// createDirectory fails if the folder already exists or its parent is missing,
				// which the outer catch hands to exceptionHandler.
				Files.createDirectory(newPosDir);
				File releaseFile;
				try {
					File zipFile = new File(newPosDir.toUri().getPath(), "newPos.zip");
					POSUpgraderSplashScreen screen = new POSUpgraderSplashScreen("تنزيل الشكل الجديد لنقاط بيع ",
							"New POS Download");
					// The flag is static on FileDownloader, so it stays set for every later
					// downloadLarge call in this JVM.
					FileDownloader.setForceUseWGET(true);
					releaseFile = FileDownloader.downloadLarge("https://vendor.example/bin/newpos/pos.zip", screen, zipFile);
					unZipNewPOS(releaseFile, newPosDir);
				} catch (Exception e) {
					// an incomplete install is removed, so that the next run downloads it again
					FileUtils.deleteDir(newPosDir.toFile());
					throw e;
				}

				// Settings are copied before the new POS starts, so it launches with them, and the
				// current instance is shut down only after the launch is requested.
				settingsCopier.accept(currentDir, newPosDir.toString());
				releaseFile.delete();
				ProcessesUtil.runProcessToConsole(newPosDir.toFile(), "cmd", "/c", "start", "pos-launcher.exe");
				shutDownRunningInstance();
			} catch (Exception e) {
				exceptionHandler.accept(e);
			}
		};

		Thread thread = new Thread(runnable);
		thread.setName("downloadNewPOSIFNotFoundAndRunIt");
		thread.setDaemon(true);
		thread.start();
	}

	private static void unZipNewPOS(File releaseFile, Path newPosDir) {
		FileUtils.unZipIt(releaseFile, newPosDir.toString(), "pos");
	}

	public static int showConfirmationDialog() {
		// Returns the JOptionPane option chosen; callers proceed only on YES_OPTION.
		return JOptionPane.showConfirmDialog(null,
				"This will delete the current release and download the latest one. Are you sure ?"
						+ "\nسوف يتم مسح النسخة الحالية من نقاط البيع و تحميل اخر إصدار هل انت متأكد من ذلك ؟",
				"Warning", JOptionPane.YES_NO_OPTION);
	}

	public static void main(String[] args) {
		launchPosApp();
	}

	public static void launchPosApp() {
		try {
			Runtime.getRuntime().exec("pos-launcher.exe");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing properties file yields an empty Properties, so every lookup falls back to its
	 * default or null.
	 */
	private static Properties loadProperties() throws IOException {
		Properties namaProperties = new Properties();
		File propertiesFile = new File("nama.properties");
		if (propertiesFile.exists()) {
			FileInputStream propertiesStream = new FileInputStream(propertiesFile);
			namaProperties.load(propertiesStream);
			propertiesStream.close();
		}
		return namaProperties;
	}
}
