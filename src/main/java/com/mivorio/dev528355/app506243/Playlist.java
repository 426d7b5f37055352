package com.mivorio.dev528355.app506243;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A screen's list of tracks with its current track, play order and modes. The items keep the
 * order of the screen's arrays; shuffling changes only the play order that next() and previous()
 * follow, so an index means the same track in every copy of the list.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the list moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum ExpandMode { AUTOMATIC }

    /** The key that the screen gives, e.g. "Audio603655/playlist_9"; the same list has the same id. */
    public String id;
    public String title;
    /** The class name of the screen that shows the list. */
    public String ownerClassName;
    /** The asset folder that asset locations are relative to; empty for the assets' root. */
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's playback state for this list; never null. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /** How the list was expanded. */
    public ExpandMode mode = ExpandMode.AUTOMATIC;
    // Metadata that a playlist manager copies onto its expander.
    public int flags;
    public String description;
    public String author;
    public String artist;
    public String album;
    public String genre;
    public String category;
    public String artwork;
    public String image;
    public String imageUrl;
    public String link;
    public String options;
    public String settings;
    public String metadata;

    private final List<AudioItem> items;
    /** Item indexes in play order. */
    private final List<Integer> order = new ArrayList<Integer>();
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int size() {
        return items.size();
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK stays on it; after the
     * last track ALL_TRACKS starts again at the first, the other modes stay and return false.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = order.get(0);
            return true;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = order.indexOf(currentIndex) + 1;
        if (position == order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track in play order; before the first, ALL_TRACKS goes to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = order.get(0);
            return true;
        }
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** A new random play order; the current track comes first so the rest follow it. */
    public void shuffle() {
        Collections.shuffle(order);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** The location of the item at index, or null. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: the same id, whether built from the arrays, expanded or loaded. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < order.size(); i++) {
            if (!items.get(order.get(i)).isSameAs(other.items.get(other.order.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /** Called before a screen compares its list with the service's; lists hold no shared state to check. */
    public static void checkConsistency() {
    }

    /** Whether one of the tracks is an entry that the playlist manager expands, e.g. a feed. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromName(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist. A screen gives the key, owner, modes and, for a list that needs no
     * expanding, the tracks of its arrays; a playlist manager gives the id and title, the metadata
     * and the arrays, and expand() fetches each feed entry on the calling thread.
     */
    public static class PlaylistExpander {
        public String key;
        public String title;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public int flags;
        public String description;
        public String author;
        public String artist;
        public String album;
        public String genre;
        public String category;
        public String artwork;
        public String image;
        public String imageUrl;
        public String link;
        public String options;
        public String settings;
        public String metadata;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        /** Adds one track per entry of the four parallel arrays. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descs = resources.getStringArray(descsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descs[i], TrackType.fromName(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four parallel arrays, a feed entry by the tracks of its items.
         * Blocks while a feed is fetched; a feed that cannot be read fails the expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descs, String[] types) {
            if (state != PlaylistLoader.LoaderState.PENDING) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    TrackType type = TrackType.fromName(types[i]);
                    if (type.isExpandable()) {
                        items.addAll(readFeed(files[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descs[i], type));
                    }
                }
                if (!isCancelled()) {
                    state = PlaylistLoader.LoaderState.DONE;
                }
            } catch (Exception e) {
                if (!isCancelled()) {
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
            return this;
        }

        /** One remote track per RSS item with an enclosure. */
        private List<AudioItem> readFeed(String url) throws Exception {
            List<AudioItem> result = new ArrayList<AudioItem>();
            connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream in = connection.getInputStream();
                Document document = newFeedBuilder().parse(in);
                NodeList feedItems = document.getElementsByTagName("item");
                for (int i = 0; i < feedItems.getLength(); i++) {
                    Element feedItem = (Element) feedItems.item(i);
                    NodeList enclosures = feedItem.getElementsByTagName("enclosure");
                    if (enclosures.getLength() > 0) {
                        String location = ((Element) enclosures.item(0)).getAttribute("url");
                        result.add(new AudioItem(location, childText(feedItem, "title"),
                                childText(feedItem, "description"), TrackType.REMOTE));
                    }
                }
            } finally {
                connection.disconnect();
            }
            return result;
        }

        /** A parser that reads no external entities or DTDs: each is taken as empty. */
        private static DocumentBuilder newFeedBuilder() throws ParserConfigurationException {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            return builder;
        }

        private static String childText(Element element, String tag) {
            NodeList nodes = element.getElementsByTagName(tag);
            return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
        }

        /** The playlist; null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(key, new ArrayList<AudioItem>(items));
            playlist.title = title;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.mode = expandMode;
            playlist.flags = flags;
            playlist.description = description;
            playlist.author = author;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.image = image;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.options = options;
            playlist.settings = settings;
            playlist.metadata = metadata;
            return playlist;
        }

        /** Called from the main thread; stops a fetch in progress. */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist file in the app's files: one header line {"timestamp": ms}, then
     * the body. load() reads only the header, so the caller can check the age before
     * readPlaylist() parses the body.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /** Set to CANCELLED from the main thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written, in ms. */
        public long timestamp;

        private Playlist playlist;
        private String filename;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the header; throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            this.filename = filename;
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
            try {
                timestamp = new JSONObject(reader.readLine()).getLong("timestamp");
            } catch (JSONException | NullPointerException e) {
                state = LoaderState.FAILED;
                throw new IOException("bad playlist header in " + filename, e);
            } finally {
                reader.close();
            }
        }

        /** Parses the body of the file that load() read; null when it cannot. */
        public Playlist readPlaylist(Context context) {
            if (isCancelled() || hasFailed()) {
                return null;
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
                StringBuilder body = new StringBuilder();
                try {
                    reader.readLine();
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        body.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                playlist = fromJson(new JSONObject(body.toString()));
                state = LoaderState.DONE;
                return playlist;
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                return null;
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            timestamp = System.currentTimeMillis();
            try {
                String text = new JSONObject().put("timestamp", timestamp).toString() + "\n"
                        + toJson(playlist).toString(1) + "\n";
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException | IOException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("type", item.type.name())
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("ownerClassName", playlist.ownerClassName)
                    .put("folder", playlist.folder)
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("mode", playlist.mode.name())
                    .put("flags", playlist.flags)
                    .put("description", playlist.description)
                    .put("author", playlist.author)
                    .put("artist", playlist.artist)
                    .put("album", playlist.album)
                    .put("genre", playlist.genre)
                    .put("category", playlist.category)
                    .put("artwork", playlist.artwork)
                    .put("image", playlist.image)
                    .put("imageUrl", playlist.imageUrl)
                    .put("link", playlist.link)
                    .put("options", playlist.options)
                    .put("settings", playlist.settings)
                    .put("metadata", playlist.metadata)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
                        TrackType.valueOf(o.getString("type")));
                item.artist = text(o, "artist");
                item.album = text(o, "album");
                item.year = text(o, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(json, "id"), items);
            playlist.title = text(json, "title");
            playlist.ownerClassName = text(json, "ownerClassName");
            playlist.folder = text(json, "folder");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.mode = ExpandMode.valueOf(json.getString("mode"));
            playlist.flags = json.getInt("flags");
            playlist.description = text(json, "description");
            playlist.author = text(json, "author");
            playlist.artist = text(json, "artist");
            playlist.album = text(json, "album");
            playlist.genre = text(json, "genre");
            playlist.category = text(json, "category");
            playlist.artwork = text(json, "artwork");
            playlist.image = text(json, "image");
            playlist.imageUrl = text(json, "imageUrl");
            playlist.link = text(json, "link");
            playlist.options = text(json, "options");
            playlist.settings = text(json, "settings");
            playlist.metadata = text(json, "metadata");
            return playlist;
        }

        /** A string member, null when absent (JSONObject.put drops null values). */
        private static String text(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }
}
