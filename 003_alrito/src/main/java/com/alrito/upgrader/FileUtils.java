package com.alrito.upgrader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

	public static void copy(Path from, Path to) throws IOException {
		Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
	}

	public static void deleteDir(File folder) throws IOException {
		deleteDir(folder, false);
	}

	/** Deletes all that the folder holds, and the folder itself unless it is to be kept. */
	public static void deleteDir(File folder, boolean keepFolder) throws IOException {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDir(file, false);
				} else {
					Files.deleteIfExists(file.toPath());
				}
			}
		}
		if (!keepFolder) {
			Files.deleteIfExists(folder.toPath());
		}
	}

	/** True when a file can be written at the path; a file made for the test is removed. */
	public static boolean testWrite(Path path) {
		boolean existed = Files.exists(path);
		try (OutputStream out = Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
			out.flush();
		} catch (IOException e) {
			return false;
		}
		if (!existed) {
			path.toFile().delete();
		}
		return true;
	}

	public static void unZipIt(File zip, File folder) throws IOException {
		unZipIt(zip, folder.getPath(), "");
	}

	/**
	 * Extracts into the folder the entries whose names start with prefixToRemove, with that prefix cut from their
	 * names, leaving out the entries under any of the excluded prefixes.
	 */
	public static void unZipIt(File zip, String folder, String prefixToRemove, String... excludedPrefixes) {
		try (ZipFile zipFile = new ZipFile(zip)) {
			for (ZipEntry entry : Collections.list(zipFile.entries())) {
				String name = entry.getName();
				if (!name.startsWith(prefixToRemove) || Arrays.stream(excludedPrefixes).anyMatch(name::startsWith)) {
					continue;
				}
				File target = new File(folder, name.substring(prefixToRemove.length()));
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream in = zipFile.getInputStream(entry)) {
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
