/*
 * Replaces a web application's war file inside a Tomcat webapps folder with a freshly downloaded
 * copy. The download goes to a ".temp" file first; the old war and its unpacked folder are then
 * removed, with a wait of up to 50 passes of two seconds for the folder to disappear, and the temp
 * file is moved into place. A non-empty first argument names the Tomcat folder; otherwise the
 * working directory is used.
 */
package com.alrito.upgrader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class AttendanceCronUpgrader {
	public static void start(String args[]) throws IOException, InterruptedException {
		upgradeWarFile(args, "attcron.war", "https://vendor.example/bin/attcron.war");
	}

	public static void upgradeWarFile(String args[], String warFileName, String url)
			throws IOException, InterruptedException {
		final File webApps;
		if (args.length > 0 && !args[0].isEmpty()) {
			webApps = new File(args[0], "webapps");
		} else {
			webApps = new File("webapps");
		}
		if (!webApps.exists()) {
			System.out.println("Please run from inside tomcat folder, current folder is " + new File("").getAbsolutePath());
			return;
		}

		File temp = new File(webApps, warFileName + ".temp");

		// The returned file is the one moved into place, which can differ from temp when a system
		// property replaces the download.
		temp = FileDownloader.downloadLarge(url, new ConsoleProgressHandler(true), temp);

		File warFile = new File(webApps, warFileName);
		if (warFile.exists()) {
			deleteWarFileAndWaitTillFolderIsAlsoDeleted(warFile);
		}
		// Files.move without REPLACE_EXISTING fails when the target exists, which is why the old
		// war is deleted first.
		Files.move(temp.toPath(), warFile.toPath());
	}

	private static void deleteWarFileAndWaitTillFolderIsAlsoDeleted(File war) throws IOException {
		// The unpacked folder's name is the war name minus its last four characters, e.g.
		// "attcron.war" gives "attcron".
		File warFolder = new File(war.getParent(),
				war.getName().substring(0, war.getName().length() - ".war".length()));
		Files.delete(war.toPath());
		FileUtils.deleteDir(warFolder);

		for (int i = 0; warFolder.exists() && i < 50; i++) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			System.out.println("\rWaiting for folder " + warFolder.getPath() + " to be deleted by tomcat " + ".".repeat(i));
		}
		// After the wait the folder is deleted directly, and an exception is thrown if even that
		// leaves it in place.
		if (warFolder.exists()) {
			System.out.println("Folder " + warFolder.getPath() + " still exists, maybe tomcat is not running! trying to manually delete it now");
			FileUtils.deleteDir(warFolder);
		}
		if (warFolder.exists()) {
			throw new RuntimeException("Could not delete war folder " + warFolder.getPath());
		}
	}

}
