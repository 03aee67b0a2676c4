/*
 * Callbacks a download reports to: the destination, the source URL, the total length and the bytes
 * read so far.
 */
package com.alrito.upgrader;

public interface ProgressHandler {

	void setToPath(String toPath);

	void setUrl(String url);

	void onContentLengthAvailaible(int contentLength);

	void onReadProgress(long read);
}
