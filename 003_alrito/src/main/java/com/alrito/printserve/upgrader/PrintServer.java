/*
 * Downloads the printing server jar to a temporary file in the target folder and moves it over
 * printing-server.jar. It then launches that jar with java -jar and streams its output to this
 * console without waiting for the server to exit.
 */
package com.alrito.printserve.upgrader;

import com.alrito.upgrader.ConsoleProgressHandler;
import com.alrito.upgrader.FileDownloader;
import com.alrito.upgrader.ProcessesUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Upgrades the printing server in the folder given (else the current one) and starts it. */
public class PrintServer {
	public static void start(String args[]) throws IOException, InterruptedException {
		// An empty or absent first argument means the current folder, made absolute so later paths
		// don't depend on it.
		File folder = new File(args.length > 0 && !args[0].isEmpty() ? args[0] : ".").getAbsoluteFile();
		File temp = new File(folder, "printing-server.jar.temp");
		temp = FileDownloader.downloadLarge("https://vendor.example/bin/printing-server.jar", new ConsoleProgressHandler(true), temp);
		// A download that throws never reaches this move, so the existing jar stays in place.
		Files.move(temp.toPath(), new File(folder, "printing-server.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
		ProcessesUtil.runProcessToStream(System.out, folder, "java", "-jar", "printing-server.jar");
	}
}
