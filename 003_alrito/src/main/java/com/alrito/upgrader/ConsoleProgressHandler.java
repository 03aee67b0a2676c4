/*
 * Prints download progress to the console, as a percent once the length is known and as a byte
 * count otherwise. Each update goes on its own line, or is rewritten in place on one line.
 */
package com.alrito.upgrader;

public class ConsoleProgressHandler implements ProgressHandler {
	private final boolean sameLine;
	private String toPath;
	private int contentLength = -1;

	public ConsoleProgressHandler() {
		this(false);
	}

	public ConsoleProgressHandler(boolean sameLine) {
		this.sameLine = sameLine;
	}

	@Override
	public void setToPath(String toPath) {
		this.toPath = toPath;
	}

	@Override
	public void setUrl(String url) {
		UIUtils.msg("Downloading " + url + " to " + toPath);
	}

	@Override
	public void onContentLengthAvailaible(int contentLength) {
		this.contentLength = contentLength;
	}

	@Override
	public void onReadProgress(long read) {
		// A length of zero or less, or one never reported, makes the output a byte count such as
		// "2048 bytes".
		String progress = contentLength > 0 ? FileDownloader.percent(read, contentLength) + "%" : read + " bytes";
		if (!sameLine) {
			UIUtils.msg(progress);
			return;
		}
		// The carriage return moves back to the start of the line, so each update overwrites the
		// last one; the closing newline comes only when the known length has been reached.
		System.out.print("\r" + progress);
		if (contentLength > 0 && read >= contentLength) {
			System.out.println();
		}
	}

	/**
	 * Lets subclasses read the reported length without changing it.
	 */
	protected int getContentLength() {
		return contentLength;
	}
}
