package com.alrito.upgrader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ProcessesUtil {

	public enum ServiceStatus {
		STOPPED, START_PENDING, STOP_PENDING, RUNNING, UNKNOWN
	}

	public static int runProcessToConsole(String... command) throws IOException, InterruptedException {
		return runProcessToConsole(null, command);
	}

	/** Runs the command in the folder with its output on this console, and returns its exit code. */
	public static int runProcessToConsole(File folder, String... command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
		process.getInputStream().transferTo(System.out);
		return process.waitFor();
	}

	/** Starts the command in the folder and copies its output to the stream in the background, without waiting. */
	public static void runProcessToStream(OutputStream out, File folder, String... command) throws IOException {
		Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
		Thread copier = new Thread(() -> {
			try {
				process.getInputStream().transferTo(out);
			} catch (IOException e) {
				// the stream was closed: the process goes on without it
			}
		});
		copier.setDaemon(true);
		copier.start();
	}

	public static List<String> runProcessAndGetOutput(String... command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		List<String> lines;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			lines = reader.lines().collect(Collectors.toList());
		}
		process.waitFor();
		return lines;
	}

	public static int stopService(String name) throws IOException, InterruptedException {
		return runProcessToConsole("sc", "stop", name);
	}

	public static int startService(String name) throws IOException, InterruptedException {
		return runProcessToConsole("sc", "start", name);
	}

	/** Reads the STATE line of "sc query NAME", such as "STATE : 4 RUNNING". */
	public static ServiceStatus getServiceStatus(String name) throws IOException, InterruptedException {
		for (String line : runProcessAndGetOutput("sc", "query", name)) {
			if (line.trim().startsWith("STATE") && line.contains(":")) {
				String[] parts = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
				for (ServiceStatus status : ServiceStatus.values()) {
					if (parts.length > 1 && status.name().equals(parts[1])) {
						return status;
					}
				}
			}
		}
		return ServiceStatus.UNKNOWN;
	}

	public static void waitTillServiceIsStopped(List<String> names) throws IOException, InterruptedException {
		for (String name : names) {
			while (getServiceStatus(name) != ServiceStatus.STOPPED) {
				UIUtils.msg("Waiting for service " + name + " to stop");
				Thread.sleep(1000);
			}
		}
	}

	public static void stopServiceAndWaitTilItIsStopped(String name) throws IOException, InterruptedException {
		stopService(name);
		waitTillServiceIsStopped(List.of(name));
	}

	/**
	 * Adds the files, and folders with all they hold, to the zip under their paths relative to the base folder,
	 * replacing the entries of the same name, as "jar -uf" does.
	 */
	public static void addFilesToZipFile(File zip, File baseFolder, File... files) throws IOException {
		Path base = baseFolder.toPath().toAbsolutePath();
		try (FileSystem zipFileSystem = FileSystems.newFileSystem(zip.toPath())) {
			for (File file : files) {
				try (Stream<Path> paths = Files.walk(file.toPath().toAbsolutePath())) {
					for (Path path : (Iterable<Path>) paths::iterator) {
						Path entry = zipFileSystem.getPath(base.relativize(path).toString().replace(File.separatorChar, '/'));
						if (Files.isDirectory(path)) {
							Files.createDirectories(entry);
							continue;
						}
						if (entry.getParent() != null) {
							Files.createDirectories(entry.getParent());
						}
						Files.copy(path, entry, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
	}
}
