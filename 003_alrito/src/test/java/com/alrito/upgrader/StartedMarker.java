package com.alrito.upgrader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The program of the jars that the tests have the upgrader start: it leaves started.txt with its arguments. */
public class StartedMarker {
	public static void main(String[] args) throws IOException {
		// The relative path puts the file in the working folder. With no arguments it reads
		// "started ".
		Files.writeString(Path.of("started.txt"), "started " + String.join(" ", args));
	}
}
