package com.mivorio.dev886230.app1014075;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A playlist: its tracks, which one is current, and the order they are played in under the
 * repeat and shuffle modes. Built by a {@link PlaylistBuilder}, saved and read back by a
 * {@link PlaylistLoader}.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	/** Why the player moves on: the user asked, or the current track came to its end. */
	public enum AdvanceReason
	{
		MANUAL, COMPLETED
	}

	/** A builder's or loader's work goes on by itself, or has been cancelled. */
	public enum LoadMode
	{
		AUTOMATIC, CANCELLED
	}

	public String id;
	public String title;
	public String author;
	public String description;
	public String imageUrl;
	public String link;
	public String copyright;
	public String category;
	/** The asset folder that the asset tracks' urls are relative to; empty for none. */
	public String folder = "";
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** The track indexes in shuffled order; followed only in SHUFFLE mode. */
	private int[] order;
	/**
	 * -1 means no current track. step() then starts from the first position in play order.
	 */
	private int currentIndex = -1;

	Playlist(String id, String title, List<AudioItem> items)
	{
		this.id = id;
		this.title = title;
		this.items = items;
		// Starts as the identity order, so SHUFFLE behaves like SEQUENTIAL until shuffle() is
		// called.
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
		{
			order[i] = i;
		}
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/** The track at this index, or null when there is none. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// Not range-checked; an index outside the list makes getCurrentItem() return null.
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** The key under which AudioCacheService keeps the track at this index: its url. */
	public String getCacheKey(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int indexOfItem(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameAs(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (Objects.equals(items.get(i).url, url))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. A completed track is played again under ONE_TRACK;
	 * past the last track ALL_TRACKS (and a manual move under ONE_TRACK) wraps round, OFF stops.
	 * Returns false when there is no track to move to.
	 */
	public boolean advance(AdvanceReason reason)
	{
		// A completed track under ONE_TRACK keeps its index, so the same track plays again.
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex))
		{
			return true;
		}
		return step(1);
	}

	/** Moves to the previous track in play order, by the same rules as a manual advance. */
	public boolean previous()
	{
		return step(-1);
	}

	private boolean step(int direction)
	{
		int size = items.size();
		if (size == 0)
		{
			return false;
		}
		// With no valid current track, both directions land on position 0.
		int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + direction : 0;
		if (position < 0 || position >= size)
		{
			if (repeatMode == RepeatMode.OFF)
			{
				return false;
			}
			// Wraps under ALL_TRACKS and ONE_TRACK. With 5 tracks, -1 becomes 4 and 5 becomes 0.
			position = (position + size) % size;
		}
		// In SHUFFLE a position is looked up in order; otherwise the position is the track index
		// itself.
		currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
		return true;
	}

	private int positionOf(int index)
	{
		if (shuffleMode != ShuffleMode.SHUFFLE)
		{
			return index;
		}
		int position = 0;
		// Relies on order holding every valid index; otherwise the loop runs off the array and
		// throws.
		while (order[position] != index)
		{
			position++;
		}
		return position;
	}

	/** Draws a new play order; the current track goes first so that all the others follow it. */
	public void shuffle()
	{
		// Reorders even in SEQUENTIAL mode, but step() follows order only under SHUFFLE.
		Random random = new Random();
		// A Fisher-Yates shuffle, so every order is equally likely before the current track is
		// moved.
		for (int i = order.length - 1; i > 0; i--)
		{
			swap(i, random.nextInt(i + 1));
		}
		if (isValidIndex(currentIndex))
		{
			int position = 0;
			while (order[position] != currentIndex)
			{
				position++;
			}
			// Moves the current track to the front; currentIndex itself does not change.
			swap(0, position);
		}
	}

	private void swap(int a, int b)
	{
		int track = order[a];
		order[a] = order[b];
		order[b] = track;
	}

	public boolean hasSameOrder(Playlist other)
	{
		// Compares the orders even when neither playlist is in SHUFFLE mode.
		return other != null && Arrays.equals(order, other.order);
	}

	public boolean isSamePlaylist(Playlist other)
	{
		// Only the ids are compared, not the tracks.
		return other != null && Objects.equals(id, other.id);
	}

	/** Same id, details and tracks; the current track, modes and player state are not compared. */
	public boolean matches(Object object)
	{
		if (!(object instanceof Playlist))
		{
			return false;
		}
		Playlist other = (Playlist) object;
		if (!(Objects.equals(id, other.id) && Objects.equals(title, other.title)
				&& Objects.equals(author, other.author) && Objects.equals(description, other.description)
				&& Objects.equals(imageUrl, other.imageUrl) && Objects.equals(link, other.link)
				&& Objects.equals(copyright, other.copyright) && Objects.equals(category, other.category)
				&& Objects.equals(folder, other.folder) && items.size() == other.items.size()))
		{
			return false;
		}
		for (int i = 0; i < items.size(); i++)
		{
			if (!items.get(i).isSameAs(other.items.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Called before a screen merges a new playlist into the service's: both are the main thread's,
	 * which the player changes them on, so a merge from any other thread is refused.
	 */
	public static void prepareMerge()
	{
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			throw new IllegalStateException("Playlists are merged on the main thread");
		}
	}

	/** Whether some track of these resource arrays is a playlist file to fetch and expand. */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayId);
		String[] files = resources.getStringArray(filesArrayId);
		// Stops at the shorter of the two arrays.
		for (int i = 0; i < types.length && i < files.length; i++)
		{
			if (PlaylistBuilder.PLAYLIST_FILE.equalsIgnoreCase(types[i]))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist from arrays of files, titles, descriptions and types. A type is an
	 * {@link AudioItem.Source} name in lower case ("asset", "remote_file", "live_stream"), or
	 * "playlist" for a .pls or .m3u file on a server, which is fetched and replaced by the tracks it
	 * lists. Asset files are named relative to the folder that the builder's name starts with
	 * ("folder/name").
	 */
	public static class PlaylistBuilder
	{
		static final String PLAYLIST_FILE = "playlist";
		private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d+)=(.*)");

		public String name;
		public String id;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String author;
		public String imageUrl;
		public String description;
		public String copyright;
		public String category;
		public String link;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile so that another thread polling isRunning() or isPending() sees the change.
		 */
		private volatile boolean started;
		private volatile boolean finished;
		/**
		 * Volatile so that cancel() on another thread sees the connection that is currently
		 * fetching.
		 */
		private volatile HttpURLConnection connection;
		private boolean failed;

		/** A builder for the given screen: the playlist's id is the screen's class name. */
		public PlaylistBuilder(Context context)
		{
			// The id is the screen's class name, so one screen always yields the same id.
			id = context.getClass().getName();
		}

		public PlaylistBuilder(String id, String title)
		{
			this.id = id;
			name = title;
		}

		public PlaylistBuilder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
		{
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
					resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		/** Adds the tracks; playlist files are fetched here, on the caller's thread. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			started = true;
			try
			{
				// titles, descriptions and types must be at least as long as files, since they are
				// indexed alike.
				for (int i = 0; i < files.length && !isCancelled(); i++)
				{
					if (PLAYLIST_FILE.equalsIgnoreCase(types[i]))
					{
						items.addAll(fetch(files[i], titles[i], descriptions[i]));
					}
					else
					{
						// An unknown type makes valueOf throw IllegalArgumentException, which this
						// catch does not take.
						items.add(new AudioItem(AudioItem.Source.valueOf(types[i].toUpperCase(Locale.ROOT)),
								files[i], titles[i], descriptions[i]));
					}
				}
			}
			catch (IOException e)
			{
				// A cancel disconnects the fetch, which then fails with an IOException; that
				// failure is expected, so it is not printed.
				if (!isCancelled())
				{
					e.printStackTrace();
				}
				// One failed fetch stops adding tracks and makes build() return null.
				failed = true;
			}
			finally
			{
				finished = true;
			}
			return this;
		}

		private List<AudioItem> fetch(String address, String title, String description) throws IOException
		{
			URL url = new URL(address);
			HttpURLConnection fetching = (HttpURLConnection) url.openConnection();
			// Published before the cancel check. A cancel before the check returns at once; a
			// cancel after it disconnects this connection.
			connection = fetching;
			try
			{
				if (isCancelled())
				{
					return new ArrayList<>();
				}
				fetching.setConnectTimeout(15000);
				fetching.setReadTimeout(15000);
				int code = fetching.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + code + " for " + address);
				}
				try (InputStream in = fetching.getInputStream())
				{
					return parse(url, new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)), title, description);
				}
			}
			finally
			{
				// Cleared before the disconnect, so a later cancel() does not touch a finished
				// connection.
				connection = null;
				fetching.disconnect();
			}
		}

		/**
		 * Reads a .pls (FileN=, TitleN=, LengthN=) or .m3u (#EXTINF:length,title, then the
		 * address) file. A track with a length is a remote file; one without (-1 or none) is a
		 * live stream. A track without its own title takes the entry's.
		 */
		private static List<AudioItem> parse(URL base, BufferedReader reader, String title, String description) throws IOException
		{
			List<AudioItem> tracks = new ArrayList<>();
			// Sorted by number, so File2 comes before File10 whatever their line order.
			Map<Integer, String[]> plsEntries = new TreeMap<>();
			String[] extInfo = null;
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				line = line.trim();
				Matcher pls = PLS_LINE.matcher(line);
				if (pls.matches())
				{
					String[] entry = plsEntries.get(Integer.valueOf(pls.group(2)));
					if (entry == null)
					{
						entry = new String[3];
						plsEntries.put(Integer.valueOf(pls.group(2)), entry);
					}
					String key = pls.group(1).toLowerCase(Locale.ROOT);
					// Slot 0 holds the file, 1 the title and 2 the length. This is the extInfo
					// layout, so track() reads both.
					entry["file".equals(key) ? 0 : "title".equals(key) ? 1 : 2] = pls.group(3).trim();
				}
				else if (line.startsWith("#EXTINF:"))
				{
					int comma = line.indexOf(',');
					// "#EXTINF:123,Song" gives the title "Song" and the length "123". Without a
					// comma, the title is null and the whole rest is the length.
					extInfo = new String[] { null, comma < 0 ? null : line.substring(comma + 1).trim(),
							line.substring(8, comma < 0 ? line.length() : comma) };
				}
				else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[")
						&& (line.indexOf('=') < 0 || line.contains("://")))
				{
					tracks.add(track(base, line, extInfo, title, description));
					// An #EXTINF line applies only to the next address.
					extInfo = null;
				}
			}
			// PLS tracks come after any M3U addresses in the same file.
			for (String[] entry : plsEntries.values())
			{
				// Entries with a title or length but no file are dropped.
				if (entry[0] != null)
				{
					tracks.add(track(base, entry[0], entry, title, description));
				}
			}
			return tracks;
		}

		private static AudioItem track(URL base, String file, String[] info, String title, String description) throws IOException
		{
			long length = -1;
			if (info != null && info[2] != null)
			{
				try
				{
					// A length that is not a number counts as -1, so the track becomes a live
					// stream.
					length = Long.parseLong(info[2].trim());
				}
				catch (NumberFormatException e)
				{
					length = -1;
				}
			}
			String ownTitle = info != null ? info[1] : null;
			return new AudioItem(length > 0 ? AudioItem.Source.REMOTE_FILE : AudioItem.Source.LIVE_STREAM,
					new URL(base, file).toString(), ownTitle != null && !ownTitle.isEmpty() ? ownTitle : title, description);
		}

		public boolean isPending()
		{
			return !started && !isCancelled();
		}

		public boolean isRunning()
		{
			return started && !finished;
		}

		public boolean isCancelled()
		{
			return loadMode == LoadMode.CANCELLED;
		}

		/** Stops the work: no more tracks are added, and a fetch under way is cut off. */
		public void cancel()
		{
			// Set before the disconnect, so addTracks sees the cancel when the fetch fails.
			loadMode = LoadMode.CANCELLED;
			HttpURLConnection fetching = connection;
			if (fetching != null)
			{
				fetching.disconnect();
			}
		}

		/** The playlist, or null when a playlist file could not be fetched or the work was cancelled. */
		public Playlist build()
		{
			if (failed || isCancelled())
			{
				return null;
			}
			// A copy, so tracks added after build() do not change the built playlist.
			Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
			// The name "music/rock" gives the folder "music"; a name without a slash gives "". The
			// title keeps the full name.
			int slash = name != null ? name.lastIndexOf('/') : -1;
			playlist.folder = slash < 0 ? "" : name.substring(0, slash);
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.description = description;
			playlist.copyright = copyright;
			playlist.category = category;
			playlist.link = link;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/**
	 * Saves a playlist as a JSON file in the app's files directory, with the time it was saved, and
	 * reads one back.
	 */
	public static class PlaylistLoader
	{
		public volatile LoadMode loadMode = LoadMode.AUTOMATIC;
		/** When the playlist was saved, in milliseconds since 1970. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject saved;
		private boolean error;
		private volatile boolean started;
		private volatile boolean finished;

		public PlaylistLoader()
		{
		}

		/** A loader that saves this playlist. */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the saved file and its timestamp; FileNotFoundException when there is none. A file
		 * that is not a saved playlist sets {@link #hasError()}.
		 */
		public void open(Context context, String filename) throws IOException
		{
			started = true;
			try
			{
				StringBuilder text = new StringBuilder();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)))
				{
					for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine())
					{
						text.append(line).append('\n');
					}
				}
				// A cancelled read leaves saved and timestamp unset and error false.
				if (isCancelled())
				{
					return;
				}
				try
				{
					saved = new JSONObject(text.toString());
					// A missing or non-numeric timestamp also counts as an error.
					timestamp = saved.getLong("timestamp");
				}
				catch (JSONException e)
				{
					error = true;
				}
			}
			finally
			{
				finished = true;
			}
		}

		/** The playlist of the file that {@link #open} read. */
		public Playlist readPlaylist(Context context) throws IOException
		{
			try
			{
				// Needs a successful open() first; saved is set only by open().
				JSONObject json = saved.getJSONObject("playlist");
				JSONArray tracks = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(AudioItem.Source.valueOf(track.getString("source")),
							track.optString("url", null), track.optString("title", null), track.optString("description", null));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				Playlist read = new Playlist(json.optString("id", null), json.optString("title", null), items);
				read.author = json.optString("author", null);
				read.description = json.optString("description", null);
				read.imageUrl = json.optString("imageUrl", null);
				read.link = json.optString("link", null);
				read.copyright = json.optString("copyright", null);
				read.category = json.optString("category", null);
				// A missing folder reads back as null, not as the builder's "".
				read.folder = json.optString("folder", null);
				read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				// Not range-checked against the number of tracks.
				read.currentIndex = json.getInt("currentIndex");
				JSONArray order = json.getJSONArray("order");
				// Reads as many order entries as there are tracks; a shorter saved order throws
				// and becomes an IOException.
				for (int i = 0; i < read.order.length; i++)
				{
					read.order[i] = order.getInt(i);
				}
				return read;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				throw new IOException("Not a saved playlist", e);
			}
		}

		/** Writes the playlist with the current time as its timestamp. */
		public void save(Context context, String filename) throws IOException
		{
			started = true;
			try
			{
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					// org.json drops a key whose value is null, so optString(..., null) reads such
					// a field back as null.
					tracks.put(new JSONObject().put("source", item.source.name()).put("url", item.url)
							.put("title", item.title).put("description", item.description)
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				JSONArray order = new JSONArray();
				for (int track : playlist.order)
				{
					order.put(track);
				}
				JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("author", playlist.author).put("description", playlist.description)
						.put("imageUrl", playlist.imageUrl).put("link", playlist.link)
						.put("copyright", playlist.copyright).put("category", playlist.category)
						.put("folder", playlist.folder).put("repeatMode", playlist.repeatMode.name())
						.put("shuffleMode", playlist.shuffleMode.name()).put("currentIndex", playlist.currentIndex)
						.put("order", order).put("items", tracks);
				// Set before the write, so a failed write still changes timestamp.
				timestamp = System.currentTimeMillis();
				String text = new JSONObject().put("timestamp", timestamp).put("playlist", json).toString();
				// MODE_PRIVATE replaces any earlier file of this name.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
				{
					out.write(text.getBytes(StandardCharsets.UTF_8));
				}
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			finally
			{
				finished = true;
			}
		}

		public boolean hasError()
		{
			return error;
		}

		public boolean isCancelled()
		{
			return loadMode == LoadMode.CANCELLED;
		}

		public boolean isPending()
		{
			return !started && !isCancelled();
		}

		public boolean isRunning()
		{
			return started && !finished;
		}
	}
}
