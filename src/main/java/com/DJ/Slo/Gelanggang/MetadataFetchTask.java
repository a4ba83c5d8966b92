package com.DJ.Slo.Gelanggang;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status page ({@code /7.html} on the stream's
 * server), whose body holds "current listeners,status,peak,max,unique,bitrate,song title", often
 * wrapped in HTML tags. Executed with the stream's uri.
 */
public class MetadataFetchTask extends BackgroundTask<String, TrackMetadata> {

	/** Receives the outcome on the main thread. */
	public interface ResultListener {
		/** The server's status, or {@link TrackMetadata#empty()} after an error. */
		void onResult(TrackMetadata metadata);

		/** Called before onResult when the fetch failed; url is the uri the task was given. */
		default void onError(String url, int errorCode) {
		}
	}

	/** The server cannot be reached, or the connection broke. */
	public static final int ERROR_UNREACHABLE = -1;
	/** The server answered with an HTTP error status. */
	public static final int ERROR_HTTP_STATUS = -2;
	/** The answer holds no status line that can be read. */
	public static final int ERROR_UNREADABLE = -3;

	private static final int TIMEOUT_MS = 15000;
	/** A status line is short; a server that sends its stream instead is not read further. */
	private static final int MAX_ANSWER_CHARS = 8192;

	private final ResultListener listener;
	private String url;
	private int errorCode;

	public MetadataFetchTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		url = uris[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// A Shoutcast server sends its status page to browsers, and its stream to other clients.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_HTTP_STATUS;
				return null;
			}
			StringBuilder answer = new StringBuilder();
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			char[] buffer = new char[1024];
			int n;
			while (answer.length() < MAX_ANSWER_CHARS && (n = reader.read(buffer)) != -1) {
				answer.append(buffer, 0, n);
			}
			reader.close();
			TrackMetadata metadata = parse(answer.toString());
			if (metadata == null) {
				errorCode = ERROR_UNREADABLE;
			}
			return metadata;
		} catch (IOException e) {
			errorCode = ERROR_UNREACHABLE;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** The status line without its HTML tags, e.g. "3,1,10,32,3,128,Artist - Title"; else null. */
	private static TrackMetadata parse(String answer) {
		// The song title may hold commas, so it is the rest after the sixth comma.
		String[] values = answer.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length < 7) {
			return null;
		}
		try {
			return new TrackMetadata(Integer.parseInt(values[0].trim()),
					Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
					Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
					Integer.parseInt(values[5].trim()), values[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (metadata == null) {
			listener.onError(url, errorCode);
			metadata = TrackMetadata.empty();
		}
		listener.onResult(metadata);
	}
}
