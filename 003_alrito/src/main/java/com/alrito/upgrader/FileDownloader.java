/*
 * Downloads a URL to a file, either in Java through a channel copy with progress callbacks or, for
 * large files, by running wget as an external process. Before any network access a non-empty
 * system property named by the exact URL, or the "cstfile" and "extrasfile" properties for
 * matching URLs, supplies a local file that is returned instead. The wget path is used only when
 * the static flag forces it or the JVM class path mentions wget; otherwise downloadLarge falls
 * back to download. Small helpers compute a two-decimal percentage and build time-stamped file
 * names.
 */
package com.alrito.upgrader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileDownloader {

	public static File downloadLarge(String url, ProgressHandler progressHandler, File destination) throws IOException, InterruptedException {
		// The property overrides are checked inside download too, so they apply on both paths.
		if (shouldUseNormalDownloadMethod()) {
			return download(url, progressHandler, destination);
		}

		// Local files given through system properties replace the download
		if (System.getProperty(url) != null && !System.getProperty(url).isEmpty()) {
			return new File(System.getProperty(url));
		}
		if (url.contains("&cst=") && System.getProperty("cstfile") != null && !System.getProperty("cstfile").isEmpty()) {
			return new File(System.getProperty("cstfile"));
		}
		if (url.contains("extras.zip") && System.getProperty("extrasfile") != null
				&& !System.getProperty("extrasfile").isEmpty()) {
			return new File(System.getProperty("extrasfile"));
		}

		String wget = "wget";
		if (Platform.isWindows()) {
			File system32WGET = new File(new File(System.getenv("SystemRoot"), "system32"), "wget.exe");
			// The system32 copy is used when it exists or the process runs as administrator;
			// otherwise a wget.exe in the working directory is used, and whichever is chosen is
			// downloaded first if missing.
			File file = !UIUtils.isAdmin() && !system32WGET.exists() ? new File("wget.exe") : system32WGET;
			if (!file.exists()) {
				download("https://vendor.example/bin/wget.exe", progressHandler, file);
			}
			wget = "wget.exe";
		}
		// No progress is reported on this path; wget writes straight to the destination with -O.
		ProcessesUtil.runProcessToConsole(wget, url, "-O", destination.getAbsolutePath());
		return destination;
	}

	private static boolean forceUseWGET = false;

	public static void setForceUseWGET(boolean forceUseWGET) {
		FileDownloader.forceUseWGET = forceUseWGET;
	}

	private static boolean shouldUseNormalDownloadMethod() {
		if (forceUseWGET)
			return false;
		// Without the forced flag, wget is chosen only when the JVM class path contains "wget" in
		// any letter case.
		return !ManagementFactory.getRuntimeMXBean().getClassPath().toLowerCase().contains("wget");
	}

	public static File download(String url, ProgressHandler progressHandler, File destination) throws IOException {
		if (System.getProperty(url) != null && !System.getProperty(url).isEmpty()) {
			return new File(System.getProperty(url));
		}
		if (url.contains("&cst=") && System.getProperty("cstfile") != null && !System.getProperty("cstfile").isEmpty()) {
			return new File(System.getProperty("cstfile"));
		}
		if (url.contains("extras.zip") && System.getProperty("extrasfile") != null
				&& !System.getProperty("extrasfile").isEmpty()) {
			return new File(System.getProperty("extrasfile"));
		}
		URL website = new URL(url);
		if (destination.getParentFile() != null && !destination.getParentFile().exists())
			destination.getParentFile().mkdirs();
		progressHandler.setToPath(destination.getAbsolutePath());
		progressHandler.setUrl(url);
		URLConnection connection = website.openConnection();
		// Integer.MAX_VALUE milliseconds makes both timeouts effectively unbounded.
		connection.setConnectTimeout(Integer.MAX_VALUE);
		connection.setReadTimeout(Integer.MAX_VALUE);
		try (ReadableByteChannel rbc = Channels.newChannel(connection.getInputStream());
				FileOutputStream fos = new FileOutputStream(destination)) {
			// URLConnection reports -1 here when the server sends no content length.
			progressHandler.onContentLengthAvailaible(connection.getContentLength());
			long read = 0, currentRead;
			int bufferSize = 10240;
			if (System.getProperty("buffersize") != null) {
				bufferSize = Integer.parseInt(System.getProperty("buffersize"));
			}
			// Each transfer appends at offset read, up to bufferSize bytes (default 10240, or the
			// integer in the "buffersize" property), and the loop ends when a transfer returns
			// zero at end of stream.
			while ((currentRead = fos.getChannel().transferFrom(rbc, read, bufferSize)) > 0) {
				read += currentRead;
				progressHandler.onReadProgress(read);
				fos.flush();
			}
		}
		return destination;
	}

	public static BigDecimal percent(long read, int maximum) {
		// Expects a positive maximum; read 1 of 3 gives 3333.33, ceil makes 3334, and dividing by
		// 100 gives 33.34.
		double percent = read * 10000.0 / maximum;
		return new BigDecimal(Math.ceil(percent)).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
	}

	public static File timeStampedFile(String prefix, String destination, String url) {
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
		// The name is the prefix plus the current local time as year.month.day.hour.minute.second,
		// a dot, and everything after the URL's last dot; a URL with no dot contributes its whole
		// text as the extension.
		return new File(new File(destination).getAbsolutePath() + "/" + prefix + (format.format(date)) + "."
				+ url.substring(url.lastIndexOf('.') + 1));
	}

	public static void main(String[] args) {
		System.out.println();
	}

}
