/*
 * Shows a borderless window with two titles, a progress bar and the URL being fetched, driven by a
 * downloader through the ProgressHandler callbacks. The constructor builds the window and shows it
 * on the Swing event thread. setToPath has to come before setUrl, because setUrl prints the
 * destination it holds. onContentLengthAvailaible switches the bar between indeterminate and
 * percent mode, and onReadProgress moves the bar and closes the window once the known length has
 * been read.
 */
package com.alrito.pos.upgrader;

import com.alrito.upgrader.FileDownloader;
import com.alrito.upgrader.ProgressHandler;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/** A small window with both titles and a progress bar that follows the download; it closes when the download is complete. */
public class POSUpgraderSplashScreen implements ProgressHandler {
	private final JFrame frame;
	private final JProgressBar progressBar = new JProgressBar(0, 100);
	private final JLabel status = new JLabel(" ", SwingConstants.CENTER);
	private String toPath;
	/**
	 * Stays -1 until the length arrives; zero or less keeps the bar indeterminate and shows a byte
	 * count instead of a percent.
	 */
	private int contentLength = -1;

	public POSUpgraderSplashScreen(String arabicTitle, String englishTitle) {
		frame = new JFrame(englishTitle);
		JPanel titles = new JPanel(new GridLayout(2, 1));
		titles.add(new JLabel(arabicTitle, SwingConstants.CENTER));
		titles.add(new JLabel(englishTitle, SwingConstants.CENTER));
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		panel.add(titles, BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		panel.add(status, BorderLayout.SOUTH);
		progressBar.setStringPainted(true);
		progressBar.setIndeterminate(true);
		frame.add(panel);
		frame.setUndecorated(true);
		frame.setSize(420, 150);
		frame.setLocationRelativeTo(null);
		// Showing the window is queued to the event thread, where Swing components have to be
		// touched.
		SwingUtilities.invokeLater(() -> frame.setVisible(true));
	}

	@Override
	public void setToPath(String toPath) {
		this.toPath = toPath;
	}

	@Override
	public void setUrl(String url) {
		System.out.println("Downloading " + url + " to " + toPath);
		SwingUtilities.invokeLater(() -> status.setText(url));
	}

	@Override
	public void onContentLengthAvailaible(int contentLength) {
		this.contentLength = contentLength;
		// An unknown length, reported as zero or less, keeps the bar animating rather than showing
		// a value.
		SwingUtilities.invokeLater(() -> progressBar.setIndeterminate(contentLength <= 0));
	}

	@Override
	public void onReadProgress(long read) {
		SwingUtilities.invokeLater(() -> {
			if (contentLength > 0) {
				// The percent comes from FileDownloader.percent, truncated to an int by intValue.
				progressBar.setValue(FileDownloader.percent(read, contentLength).intValue());
			}
			progressBar.setString(contentLength > 0 ? progressBar.getValue() + "%" : read + " bytes");
			// The window closes only when the length was known; with an unknown length it stays
			// open.
			if (contentLength > 0 && read >= contentLength) {
				frame.dispose();
			}
		});
	}
}
