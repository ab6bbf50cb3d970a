/*
 * An immutable record of one live stream's status: six counters and a song title. parse builds it
 * from the comma line of a status page, or the shared EMPTY instance stands for no data.
 * StreamMetadataTask parses the page it fetched and passes the result to a TrackListener, or
 * passes EMPTY when fetching or parsing fails.
 */
package com.mivorio.dev28487.app300367;

/**
 * What a stream server's status page (the SHOUTcast 7.html line) tells about a live stream.
 */
public final class StreamMetadata {
	/**
	 * All counters are zero and the title is empty; because screens compare by identity, a parsed
	 * all-zero line is still not EMPTY.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int streamStatus;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one instance meaning "no metadata"; the screens compare against it by identity.
	 */
	public static StreamMetadata empty() {
		return EMPTY;
	}

	/**
	 * Reads a status page's line "current,status,peak,max,unique,bitrate,song title" (tags
	 * around it are dropped; the song title may hold commas). Returns null for any other text.
	 */
	static StreamMetadata parse(String page) {
		// Tags are stripped first, then the text is split into at most 7 parts so commas in the
		// title stay in the last one, e.g. "<body>3,1,5,32,4,128,Artist, Song</body>" gives the
		// title "Artist, Song".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than six commas means the text is not a status line.
		if (fields.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				// Each number is trimmed first, so spaces around the commas are accepted; any
				// field that is not an int, including one out of int range, rejects the whole
				// page.
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
				numbers[5], fields[6].trim());
	}

	public int getCurrentListeners() {
		return currentListeners;
	}

	/** 1 while the server has a source connected, 0 when it has none. */
	public int getStreamStatus() {
		return streamStatus;
	}

	public int getPeakListeners() {
		return peakListeners;
	}

	public int getMaxListeners() {
		return maxListeners;
	}

	public int getUniqueListeners() {
		return uniqueListeners;
	}

	public int getBitrate() {
		return bitrate;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
