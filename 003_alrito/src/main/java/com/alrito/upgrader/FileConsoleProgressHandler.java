package com.alrito.upgrader;

/** The progress of a download whose output goes to a file: a line only when the whole percent changes. */
public class FileConsoleProgressHandler extends ConsoleProgressHandler {
	private int lastPercent = -1;

	public FileConsoleProgressHandler(boolean sameLine) {
		super(sameLine);
	}

	@Override
	public void onReadProgress(long read) {
		if (getContentLength() > 0) {
			int percent = FileDownloader.percent(read, getContentLength()).intValue();
			if (percent == lastPercent) {
				return;
			}
			lastPercent = percent;
		}
		super.onReadProgress(read);
	}
}
