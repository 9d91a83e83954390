package com.mivorio.dev654108.app649972;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader: opening a connection, checking its content type and copying
 * its body to a file.
 */
final class HttpDownloads {

	private HttpDownloads() {
	}

	/** Told of the bytes copied by download. */
	interface ProgressListener {
		/**
		 * @param read	Bytes copied so far.
		 * @return	True to stop the download.
		 */
		boolean onProgress(long read);

		/**
		 * @param read	Bytes copied by the last read.
		 */
		void onBytesRead(long read);
	}

	/**
	 * Opens an HTTP connection.
	 *
	 * @param uri	URL to open.
	 * @param acceptHeader	Value of the Accept header, or null for none.
	 * @param userAgent	Value of the User-Agent header, or null for the default.
	 * @param connectTimeout	Connect timeout in milliseconds.
	 * @param readTimeout	Read timeout in milliseconds.
	 *
	 * @return	The connection.
	 *
	 * @throws IOException	If the URL is malformed or not an HTTP URL.
	 */
	static HttpURLConnection openConnection(final String uri, final String acceptHeader, final String userAgent,
	                                        final int connectTimeout, final int readTimeout) throws IOException {
		final URLConnection connection = new URL(uri).openConnection();
		// Other schemes, such as file: or jar:, open a different URLConnection, so they are
		// rejected here instead of being cast.
		if (!(connection instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP URL: " + uri);
		}
		final HttpURLConnection conn = (HttpURLConnection) connection;
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setInstanceFollowRedirects(true);
		if (acceptHeader != null) {
			conn.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
		return conn;
	}

	/**
	 * @return	True if the content type of the response, without its parameters, is one of the
	 * 			given types (compared ignoring case).
	 */
	static boolean hasUnacceptableType(final HttpURLConnection conn, final Collection<String> unacceptableTypes) {
		String type = conn.getContentType();
		// A response that has no content type is never unacceptable.
		if (type == null) {
			return false;
		}
		// The parameters are cut off before comparing, e.g. "text/html; charset=UTF-8" is compared
		// as "text/html".
		final int semicolon = type.indexOf(';');
		if (semicolon >= 0) {
			type = type.substring(0, semicolon);
		}
		type = type.trim();
		for (String unacceptable : unacceptableTypes) {
			if (type.equalsIgnoreCase(unacceptable)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the response body to a file. The file is removed again when the download fails or
	 * the listener stops it, so no partial file is left.
	 */
	static void download(final HttpURLConnection conn, final File toFile, final ProgressListener listener) throws IOException {
		// This stays false unless the loop ran to the end of the stream without being stopped. An
		// exception anywhere leaves it false, and the finally then deletes the file.
		boolean complete = false;
		try {
			final InputStream in = new BufferedInputStream(conn.getInputStream());
			try {
				final OutputStream out = new FileOutputStream(toFile);
				try {
					final byte[] buffer = new byte[8192];
					long total = 0;
					int read;
					boolean stopped = false;
					// stopped is checked before the next read, so a stop keeps the bytes already
					// written only until the finally deletes the file.
					while (!stopped && (read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						total += read;
						if (listener != null) {
							// onBytesRead gets the size of this chunk and onProgress the running
							// total, e.g. reads of 8192 and 100 give totals of 8192 and 8292.
							listener.onBytesRead(read);
							stopped = listener.onProgress(total);
						}
					}
					complete = !stopped;
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} finally {
			// The connection is released even when opening the input stream or the file fails.
			conn.disconnect();
			if (!complete) {
				// This runs after out has been closed, so the file is no longer held open when it
				// is deleted.
				toFile.delete();
			}
		}
	}
}
