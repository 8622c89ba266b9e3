/*
 * Holds a screen's track list with a current track and shuffle and repeat navigation, plus two
 * helpers that produce and persist it. PlaylistExpander turns string-array entries into
 * AudioItems, fetching RSS feeds and .m3u or .pls files over HTTP and parsing them; build() then
 * copies its fields and tracks into a new Playlist. PlaylistLoader writes a Playlist to JSON in
 * app storage and reads one back, restoring private state such as current, order and builtAt. Both
 * helpers keep a small state machine whose moves are guarded, so a cancel from another thread wins
 * over any later move.
 */
package com.ralvitro.ardila;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A screen's list of tracks with its current track and its shuffle and repeat modes.
 *
 * The tracks keep the order they were built in. While shuffleMode is SHUFFLE, every index (getItem,
 * getCurrentIndex, setCurrentIndex, ...) counts in the shuffled order of the last shuffle(), which
 * runs on first use when the list has no shuffled order yet; setting shuffleMode back to SEQUENTIAL
 * shows the built order again. The current track stays the same item when the mode changes.
 *
 * Each entry of a screen's four track arrays (files, titles, descriptions, types) has one of these
 * type words: "asset" (file name under the assets folder {@link #folder}), "file" (remote file),
 * "live" (live stream), "podcast" (RSS feed, expands to its items) or "playlist" (.m3u or .pls
 * file, expands to its entries).
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * OFF stops at either end; ONE_TRACK repeats only on an AUTOMATIC advance; ALL_TRACKS wraps in
     * both directions.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * MANUAL is the user asking for the next track; AUTOMATIC is a track that played to its end.
     */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    /**
     * How a playlist's expandable entries are expanded: AUTOMATIC, by the playlist manager.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    private static final String TAG = "Playlist";

    /**
     * Folder of the app's assets that holds the asset tracks.
     */
    private static final String ASSET_FOLDER = "audio";

    /**
     * Only these four type words are matched, and sourceOf treats any other word, such as "file",
     * as a remote file.
     */
    private static final String TYPE_ASSET = "asset";
    private static final String TYPE_LIVE = "live";
    private static final String TYPE_PODCAST = "podcast";
    private static final String TYPE_PLAYLIST = "playlist";

    public String id;
    public String title;
    public String author;
    public String description;
    public String coverArt;
    public String website;
    public String genre;
    /**
     * Asset tracks are opened as folder + "/" + uri.
     */
    public String folder = ASSET_FOLDER;
    /**
     * Can be assigned directly, and isShuffled reacts to it on the next index lookup, because
     * current stores an item index rather than a position.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Tracks in the order they were built.
     */
    private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Shuffled order: position -> index in items. Null until shuffle() runs.
     */
    private int[] order;
    /**
     * Index in items of the current track, -1 for none.
     */
    private int current = -1;
    /**
     * When build() made the tracks (the expansion), in milliseconds since the epoch; saved with the
     * list, so saving it again does not make it younger.
     */
    private long builtAt;

    /**
     * Instances are made in this file by PlaylistExpander.build() and PlaylistLoader.fromJson.
     */
    Playlist() {
    }

    /**
     * @return true when any entry of the arrays is a podcast feed or a playlist file
     */
    public static boolean isExpandable(final Context context, final int trackTypesRes, final int trackFilesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(trackTypesRes);
        final String[] files = resources.getStringArray(trackFilesRes);
        // The files and types arrays are read by the same index. The loop stops at the first
        // podcast or playlist entry, and an empty files array gives false.
        for (int i = 0; i < files.length; i++) {
            if (expands(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Debug hook run before the screens compare the service's playlist with their own.
     */
    public static void logDebug() {
        Log.d(TAG, "comparing playlists");
    }

    private static boolean expands(final String type) {
        // Calls equals on the constants, so a null type is simply not expandable.
        return TYPE_PODCAST.equals(type) || TYPE_PLAYLIST.equals(type);
    }

    private static AudioItem.Source sourceOf(final String type) {
        if (TYPE_ASSET.equals(type)) {
            return AudioItem.Source.ASSET;
        }
        // Every word other than asset and live falls back to FILE, null included.
        return TYPE_LIVE.equals(type) ? AudioItem.Source.LIVE : AudioItem.Source.FILE;
    }

    /*
     * T R A C K S
     */

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        // Positions and item indexes share this range, because shuffle() sizes order to the item
        // count.
        return index >= 0 && index < items.size();
    }

    /**
     * A list set to SHUFFLE before shuffle() ever ran on it (built or loaded with that mode) gets
     * its shuffled order here, so SHUFFLE always shows a shuffled order.
     */
    private synchronized boolean isShuffled() {
        // Runs inside the lock, and the lock is re-entrant, so shuffle() can be called from here.
        if (shuffleMode == ShuffleMode.SHUFFLE && order == null) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    /**
     * @return the shuffled order, or null before shuffle() ran
     */
    private synchronized int[] getOrder() {
        // Lets toJson read order under the same lock that shuffle() writes it under.
        return order;
    }

    /**
     * @return index in items of the track shown at position index
     */
    private synchronized int itemIndex(final int index) {
        // For example, with order {2,0,1} in SHUFFLE, position 0 maps to items[2]; in SEQUENTIAL
        // the position is the item index.
        return isShuffled() ? order[index] : index;
    }

    public AudioItem getItem(final int index) {
        // Does not check the position, so an out-of-range index throws from the list or the array.
        return items.get(itemIndex(index));
    }

    public String getItemUri(final int index) {
        return getItem(index).uri;
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.matches rather than equals and returns a position in the
            // shown order; with duplicates, the first match wins.
            if (getItem(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri) {
        // Walks the shown order, so the result is a position usable with getItem and
        // setCurrentIndex.
        for (int i = 0; i < items.size(); i++) {
            if (getItemUri(i).equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return position of the current track, -1 for none
     */
    public synchronized int getCurrentIndex() {
        if (current == -1 || !isShuffled()) {
            return current;
        }
        // A linear search through order. For example, order {2,0,1} with current 0 gives position
        // 1.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == current) {
                return i;
            }
        }
        // Reached only when current is absent from order; shuffle() prevents this by putting
        // current first.
        return -1;
    }

    /**
     * @return the current track, or null for none
     */
    public AudioItem getCurrentItem() {
        // Reads items directly because current is an item index, so the shuffle does not matter
        // here.
        return current == -1 ? null : items.get(current);
    }

    /**
     * Makes the track at index current; an invalid index leaves no current track.
     */
    public void setCurrentIndex(final int index) {
        // Converts the shown position to an item index before storing it. For example, in SHUFFLE
        // with order {2,0,1}, setCurrentIndex(0) stores 2.
        current = isValidIndex(index) ? itemIndex(index) : -1;
    }

    public boolean isCurrentIndex(final int index) {
        // Without the -1 guard, an invalid index would match "no current track".
        return index != -1 && index == getCurrentIndex();
    }

    /**
     * @return true when index holds a track with a uri to play
     */
    public boolean isPlayable(final int index) {
        if (!isValidIndex(index)) {
            return false;
        }
        final String uri = getItemUri(index);
        // A null or empty uri means there is nothing to play.
        return uri != null && uri.length() > 0;
    }

    /**
     * Moves to the previous track; from the first track to the last only with ALL_TRACKS. Without a
     * current track the first one becomes current.
     *
     * @return false when the current track did not change because there is none before it
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int index = getCurrentIndex() - 1;
        // -2 comes from no current track (-1 - 1), so the first position is chosen; -1 means the
        // current track was the first one.
        if (index == -2) {
            index = 0;
        } else if (index == -1) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps to the last position. For example, 5 tracks at position 0 with ALL_TRACKS go
            // to position 4.
            index = items.size() - 1;
        }
        setCurrentIndex(index);
        return true;
    }

    /**
     * Moves to the next track; from the last track to the first only with ALL_TRACKS. An AUTOMATIC
     * advance with ONE_TRACK keeps the current track. Without a current track the first one becomes
     * current.
     *
     * @return true when there is a track to play next, false at the end of the list
     */
    public boolean advance(final AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        // Needs a current track, so when there is none, the code below still picks the first
        // track.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
            return true;
        }
        // With no current track this is -1 + 1 = 0, the first position.
        int index = getCurrentIndex() + 1;
        // For example, 5 tracks at position 4 give 5: OFF and a manual advance under ONE_TRACK
        // stop here, while ALL_TRACKS wraps to 0.
        if (index >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = 0;
        }
        setCurrentIndex(index);
        return true;
    }

    /**
     * Makes a new random order with the current track first, so the current track stays current
     * and every other track follows it. The order is used while shuffleMode is SHUFFLE.
     */
    public synchronized void shuffle() {
        // Collects every item index except the current one, so the current one can be placed
        // first.
        final ArrayList<Integer> others = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != current) {
                others.add(i);
            }
        }
        // Uses Collections.shuffle's default random source.
        Collections.shuffle(others);
        // Order always covers every item; with no current track (-1), every index goes through the
        // shuffle.
        order = new int[items.size()];
        int position = 0;
        if (current != -1) {
            // Putting current at position 0 means getCurrentIndex returns 0 right after a shuffle.
            order[position++] = current;
        }
        for (final int index : others) {
            order[position++] = index;
        }
    }

    /*
     * C O M P A R I S O N S
     */

    /**
     * Same logical list: same id. False for null.
     */
    public boolean isSamePlaylist(final Playlist other) {
        // Two null ids count as the same list.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * The same tracks at the same positions, as currently ordered. False for null.
     */
    public boolean hasSameOrder(final Playlist other) {
        // Each side maps positions through its own shuffle, so the same tracks shuffled
        // differently do not have the same order.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!getItem(i).matches(other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean differsFrom(final Playlist other) {
        // Also true for null, because hasSameOrder is false then.
        return !hasSameOrder(other);
    }

    /**
     * Same list with the same tracks in the built order, whatever the shuffle. False for null.
     */
    public boolean isSameContent(final Playlist other) {
        // Requires the same id first, then reads items directly on both sides, which bypasses
        // their shuffles.
        if (!isSamePlaylist(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameInstance(final Object other) {
        return this == other;
    }

    /**
     * Builds a Playlist. From a Context, the screens take the entries of their four track arrays
     * that need no expansion (withResources). From an id and a title, the playlist managers expand
     * every entry (addTracks): a podcast feed gives one track per RSS item with an enclosure, a
     * playlist file one track per entry, and the other entries stay as they are. build() returns
     * null when an expansion failed or was cancelled.
     */
    public static class PlaylistExpander {

        /**
         * addTracks moves PENDING to RUNNING, then to DONE or FAILED. cancel() sets CANCELLED from
         * any state, and that blocks later moves because change() only moves from an expected
         * state.
         */
        private enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public String storageKey;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        public String author;
        public String description;
        public String coverArt;
        public String website;
        public String genre;

        /**
         * Starts as the constructor's title; the first feed's channel title replaces it.
         */
        private String title;
        /**
         * Kept in the order the entries and their expansions were added; build() copies them.
         */
        private final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Set once a feed's channel has filled the playlist fields; later feeds add only items.
         */
        private boolean channelRead;
        /**
         * Volatile so that the loops in addTracks and readFeed see a cancel() made on another
         * thread.
         */
        private volatile State state = State.PENDING;
        /**
         * The fetch in progress, disconnected by cancel().
         */
        private volatile HttpURLConnection connection;

        /**
         * The context is not kept; withResources takes its own.
         */
        public PlaylistExpander(final Context context) {
        }

        /**
         * The title given here is the fallback used when no feed supplies a channel title.
         */
        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the entries of the four arrays that need no expansion.
         */
        public PlaylistExpander withResources(final Context context, final int filesRes, final int titlesRes,
                final int descriptionsRes, final int typesRes) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesRes);
            final String[] titles = resources.getStringArray(titlesRes);
            final String[] descriptions = resources.getStringArray(descriptionsRes);
            final String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                // Podcast and playlist entries are skipped, not fetched. The state is not touched,
                // so it stays PENDING, which build() accepts.
                if (!expands(types[i])) {
                    addTrack(sourceOf(types[i]), files[i], titles[i], descriptions[i]);
                }
            }
            return this;
        }

        /**
         * Adds every entry, fetching podcast feeds and playlist files over HTTP. Runs on the
         * caller's thread; stops early when cancelled or when an entry fails.
         */
        public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
                final String[] types) {
            // Only a PENDING expander starts. If it was cancelled, or a second call comes after
            // DONE, the loop below does not run and nothing is added.
            change(State.PENDING, State.RUNNING);
            // The state is checked before every entry, so a cancel or an earlier failure stops the
            // remaining entries.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                if (!expands(types[i])) {
                    addTrack(sourceOf(types[i]), files[i], titles[i], descriptions[i]);
                    continue;
                }
                try {
                    // Only podcast entries are parsed as RSS; playlist entries go to the .m3u/.pls
                    // reader.
                    fetch(files[i], TYPE_PODCAST.equals(types[i]));
                } catch (IOException | XmlPullParserException e) {
                    Log.w(TAG, "cannot expand " + files[i], e);
                    // Tracks added so far stay in the list, but FAILED makes build() return null.
                    change(State.RUNNING, State.FAILED);
                }
            }
            // Moves only from RUNNING, so FAILED or CANCELLED is kept.
            change(State.RUNNING, State.DONE);
            return this;
        }

        /**
         * @return the playlist, or null when an expansion failed or was cancelled
         */
        public Playlist build() {
            // PENDING, RUNNING and DONE all build. A cancel after build() does not affect the
            // returned list.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.coverArt = coverArt;
            playlist.website = website;
            playlist.genre = genre;
            // Records the expansion time; PlaylistLoader carries it unchanged through save and
            // load.
            playlist.builtAt = System.currentTimeMillis();
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copies the tracks into the playlist's own list, so tracks added to the expander
            // later do not reach it.
            playlist.items.addAll(tracks);
            return playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /**
         * Stops the expansion, also a fetch in progress; build() then returns null.
         */
        public void cancel() {
            synchronized (this) {
                // Written under the same lock as change(), so a concurrent RUNNING to DONE move
                // cannot overwrite CANCELLED.
                state = State.CANCELLED;
            }
            // Read once into a local because fetch may clear the field at the same time.
            // Disconnecting makes a blocked request fail; addTracks logs that IOException, and its
            // FAILED move is ignored because the state is already CANCELLED.
            final HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        private synchronized void change(final State from, final State to) {
            // A compare-and-set; a mismatch is silently ignored.
            if (state == from) {
                state = to;
            }
        }

        /**
         * Texts the source lacks become the uri (title) or "" (description).
         */
        private void addTrack(final AudioItem.Source source, final String uri, final String trackTitle,
                final String trackDescription) {
            tracks.add(new AudioItem(source, uri,
                    trackTitle != null && trackTitle.length() > 0 ? trackTitle : uri,
                    trackDescription != null ? trackDescription : ""));
        }

        private void fetch(final String url, final boolean feed) throws IOException, XmlPullParserException {
            // openConnection only prepares the request; the network is first used by
            // getResponseCode.
            final HttpURLConnection httpConnection = (HttpURLConnection) new URL(url).openConnection();
            // Published before the state check, so a cancel() that arrives after the check can
            // still find the connection and disconnect it.
            connection = httpConnection;
            try {
                // A cancel that happened before the connection was published is caught here
                // instead.
                if (state != State.RUNNING) {
                    return;
                }
                // getResponseCode sends the request. Any status other than 200 fails the whole
                // expansion.
                final int code = httpConnection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                try (InputStream in = httpConnection.getInputStream()) {
                    if (feed) {
                        readFeed(in);
                    } else {
                        // getURL gives the URL after any redirect the connection followed, so
                        // relative entries resolve against the final location.
                        readPlaylistFile(httpConnection.getURL(), in);
                    }
                }
            } finally {
                // Cleared before disconnecting, so cancel() no longer sees a finished connection.
                connection = null;
                httpConnection.disconnect();
            }
        }

        /**
         * RSS 2.0: one track per item with an enclosure (url, title, description). The first feed's
         * channel fills title, description, coverArt (image/url), author (itunes:author), website
         * (link) and genre (category) where it has them.
         */
        private void readFeed(final InputStream in) throws IOException, XmlPullParserException {
            final XmlPullParser parser = Xml.newPullParser();
            // Names are matched as written, so the iTunes elements carry their "itunes:" prefix.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the document.
            parser.setInput(in, null);
            // inChannel is never reset at </channel>, so it only records that a channel start was
            // seen.
            boolean inChannel = false;
            boolean inImage = false;
            boolean inItem = false;
            String itemTitle = null;
            String itemDescription = null;
            String enclosure = null;
            // The slots are 0 title, 1 description, 2 image url, 3 itunes:author, 4 link and 5
            // category. They are filled while parsing and applied only at the end.
            final String[] channel = new String[6];
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Checked on every event, so a cancel stops parsing partway through a feed; tracks
                // already added stay, but build() returns null.
                if (state != State.RUNNING) {
                    return;
                }
                // Text events have no name; only tag events compare it below.
                final String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("channel".equals(name)) {
                        inChannel = true;
                    } else if ("item".equals(name)) {
                        // Reset for each item, so one item's fields do not carry over into the
                        // next.
                        inItem = true;
                        itemTitle = null;
                        itemDescription = null;
                        enclosure = null;
                    } else if (inItem) {
                        if ("title".equals(name)) {
                            itemTitle = parser.nextText();
                        } else if ("description".equals(name)) {
                            itemDescription = parser.nextText();
                        } else if ("enclosure".equals(name)) {
                            // Only the url attribute is read; an item whose enclosure lacks it is
                            // left out.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if ("image".equals(name)) {
                        // Reached only outside an item, so this is the channel's image. Its title
                        // and link children are caught by the inImage branch and are not treated
                        // as channel fields.
                        inImage = true;
                    } else if (inImage) {
                        if ("url".equals(name)) {
                            channel[2] = parser.nextText();
                        }
                    } else if (inChannel) {
                        // Only the names listed in channelField are kept; other channel children
                        // are passed over.
                        final int field = channelField(name);
                        if (field != -1) {
                            // nextText moves the parser to the element's end tag. A repeated
                            // element overwrites its slot, so the last one wins.
                            channel[field] = parser.nextText();
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        inItem = false;
                        // Tracks are added at the item's end tag, so they keep the feed's order.
                        if (enclosure != null) {
                            addTrack(AudioItem.Source.FILE, enclosure, itemTitle, itemDescription);
                        }
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                }
            }
            // A document that never opened a channel throws, and addTracks turns that into FAILED.
            if (!inChannel) {
                throw new XmlPullParserException("no RSS channel");
            }
            // Only the first feed that completes fills the playlist fields. Slots left null keep
            // the earlier value, such as the constructor's title.
            if (!channelRead) {
                channelRead = true;
                title = channel[0] != null ? channel[0] : title;
                description = channel[1] != null ? channel[1] : description;
                coverArt = channel[2] != null ? channel[2] : coverArt;
                author = channel[3] != null ? channel[3] : author;
                website = channel[4] != null ? channel[4] : website;
                genre = channel[5] != null ? channel[5] : genre;
            }
        }

        /**
         * @return slot of a channel element in readFeed's channel array, -1 for others
         */
        private static int channelField(final String name) {
            // Slot 2 is absent because the cover comes from image/url rather than from a direct
            // channel child.
            switch (name) {
                case "title":
                    return 0;
                case "description":
                    return 1;
                case "itunes:author":
                    return 3;
                case "link":
                    return 4;
                case "category":
                    return 5;
                default:
                    return -1;
            }
        }

        /**
         * A .pls file (first line "[playlist]": FileN, TitleN, LengthN) or else an .m3u file
         * (one URL a line, "#EXTINF:length,title" before it). Entries with length -1 are live
         * streams, the others remote files. Relative URLs are resolved against the file's URL.
         */
        private void readPlaylistFile(final URL base, final InputStream in) throws IOException {
            final ArrayList<String> lines = new ArrayList<String>();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            // Blank lines are dropped and the rest are trimmed, so the first kept line decides the
            // format.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.length() > 0) {
                    lines.add(line);
                }
            }
            // The header is matched without regard to case; anything else is read as .m3u,
            // including an empty file, which adds nothing.
            if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
                // entry number -> {file, title, length}
                final TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
                for (final String line : lines) {
                    final int equals = line.indexOf('=');
                    if (equals == -1) {
                        continue;
                    }
                    // Keys are lower-cased, so File1 and FILE1 both match. Lines such as
                    // NumberOfEntries or Version match no prefix and are skipped.
                    final String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                    final String value = line.substring(equals + 1).trim();
                    final String[] prefixes = {"file", "title", "length"};
                    for (int field = 0; field < prefixes.length; field++) {
                        // For example, key "file2" gives number "2" and fills field 0 of entry 2;
                        // "title" alone or "filex" give no valid number and are ignored.
                        final String number = key.startsWith(prefixes[field]) ? key.substring(prefixes[field].length()) : "";
                        if (number.length() > 0 && number.matches("[0-9]+")) {
                            // Entries are keyed by number, so File2 and Title2 fill the same entry
                            // whatever order they appear in.
                            String[] entry = entries.get(Integer.valueOf(number));
                            if (entry == null) {
                                entry = new String[3];
                                entries.put(Integer.valueOf(number), entry);
                            }
                            entry[field] = value;
                        }
                    }
                }
                // The TreeMap gives entries in numeric order, such as 1, 2, 10, rather than the
                // text order 1, 10, 2.
                for (final Map.Entry<Integer, String[]> entry : entries.entrySet()) {
                    final String[] fields = entry.getValue();
                    // An entry with only a title or a length has no file and is dropped.
                    if (fields[0] != null) {
                        // Only a length of exactly "-1" marks a live stream, and an entry without
                        // a length is a file. A URL that cannot be resolved throws
                        // MalformedURLException, which fails the expansion.
                        addTrack("-1".equals(fields[2]) ? AudioItem.Source.LIVE : AudioItem.Source.FILE,
                                new URL(base, fields[0]).toString(), fields[1], "");
                    }
                }
                return;
            }
            // The title and live flag from the last #EXTINF apply only to the next URL line, and
            // are then reset.
            String entryTitle = null;
            boolean live = false;
            for (final String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    final String info = line.substring("#EXTINF:".length());
                    final int comma = info.indexOf(',');
                    // A negative length such as "#EXTINF:-1,Radio" marks a live stream;
                    // "#EXTINF:123,Song" gives a file titled Song.
                    live = info.trim().startsWith("-");
                    // Without a comma the title stays null, and addTrack falls back to the uri.
                    entryTitle = comma == -1 ? null : info.substring(comma + 1).trim();
                } else if (!line.startsWith("#")) {
                    // Other # lines, such as #EXTM3U, are skipped without clearing a pending
                    // #EXTINF. Relative lines resolve against base.
                    addTrack(live ? AudioItem.Source.LIVE : AudioItem.Source.FILE, new URL(base, line).toString(),
                            entryTitle, "");
                    entryTitle = null;
                    live = false;
                }
            }
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files directory
     * (openFileOutput / openFileInput). After a load or save, timestamp is the time the list's tracks
     * were built (expanded), kept in the file: the list's age counts from its expansion, not from
     * its last save.
     *
     * File format, one object:
     * {"id", "title", "author", "description", "coverArt", "website", "genre", "folder" (strings,
     * left out when null), "builtAt" (milliseconds since the epoch), "shuffleMode", "repeatMode"
     * (enum names), "current" (index in items of the current track, -1 for none), "order" (optional
     * array of item indexes, the shuffled order), "items": [{"source" (AudioItem.Source name), "uri",
     * "title", "description", "artist", "album", "year" (strings, left out when null)}, ...]}
     */
    public static class PlaylistLoader {

        /**
         * load moves PENDING to LOADING, then to LOADED or FAILED. save sets SAVING from any
         * state, then moves to SAVED or FAILED.
         */
        public enum LoaderState {
            PENDING,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Stays zero until a load or save succeeds; after that it equals the playlist's builtAt.
         */
        public long timestamp;
        /**
         * Set by the constructor for save, or replaced by a successful load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; getPlaylist then returns its playlist. Does nothing once cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or isn't a saved playlist
         */
        public void load(final Context context, final String filename) throws IOException {
            // Only a PENDING loader loads, so each loader loads at most once; a cancelled one
            // returns without reading.
            if (!change(LoaderState.PENDING, LoaderState.LOADING)) {
                return;
            }
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The whole file is read into memory before parsing.
                try (InputStream in = context.openFileInput(filename)) {
                    final byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                }
                // A cancel during reading is seen here and stops the load before parsing; the
                // state stays CANCELLED.
                if (state != LoaderState.LOADING) {
                    return;
                }
                playlist = fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
                // The timestamp comes from the saved builtAt, not from the file's modification
                // time.
                timestamp = playlist.builtAt;
                change(LoaderState.LOADING, LoaderState.LOADED);
            } catch (JSONException e) {
                // Malformed JSON or a missing required key is reported as an IOException, with the
                // parse error as its cause.
                change(LoaderState.LOADING, LoaderState.FAILED);
                throw new IOException("not a saved playlist: " + filename, e);
            } catch (IOException e) {
                // Read errors, such as FileNotFoundException for a missing file, mark the loader
                // FAILED and are thrown on.
                change(LoaderState.LOADING, LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Writes the playlist given to the constructor, replacing the file.
         */
        public void save(final Context context, final String filename) throws IOException {
            // Set without a state check, so save proceeds from any state, CANCELLED included.
            state = LoaderState.SAVING;
            // MODE_PRIVATE replaces any existing file with this name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The loader must hold a playlist, either from the constructor or from an earlier
                // load.
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException | IOException e) {
                change(LoaderState.SAVING, LoaderState.FAILED);
                // JSONException is wrapped so callers only have to handle IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Saving keeps builtAt, so the list's age still counts from its expansion.
            timestamp = playlist.builtAt;
            change(LoaderState.SAVING, LoaderState.SAVED);
        }

        /**
         * @return the loaded playlist
         */
        public Playlist getPlaylist(final Context context) {
            // Null until a load succeeds, unless a playlist was given to the constructor. The
            // context is not used.
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        private synchronized boolean change(final LoaderState from, final LoaderState to) {
            // Reports whether the move happened, which load uses to decide whether to run.
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, which is how null strings are left
            // out of the file.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("coverArt", playlist.coverArt);
            json.put("website", playlist.website);
            json.put("genre", playlist.genre);
            json.put("folder", playlist.folder);
            json.put("builtAt", playlist.builtAt);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // Stored as an item index rather than a position, so it stays meaningful under any
            // restored order.
            json.put("current", playlist.current);
            // Written only after shuffle() has run; a SHUFFLE list saved without it gets a fresh
            // order after loading.
            final int[] shuffled = playlist.getOrder();
            if (shuffled != null) {
                final JSONArray order = new JSONArray();
                for (final int index : shuffled) {
                    order.put(index);
                }
                json.put("order", order);
            }
            final JSONArray items = new JSONArray();
            for (final AudioItem item : playlist.items) {
                final JSONObject track = new JSONObject();
                // Stored by enum name and read back with valueOf.
                track.put("source", item.source.name());
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                items.put(track);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            final Playlist playlist = new Playlist();
            playlist.id = text(json, "id");
            playlist.title = text(json, "title");
            playlist.author = text(json, "author");
            playlist.description = text(json, "description");
            playlist.coverArt = text(json, "coverArt");
            playlist.website = text(json, "website");
            playlist.genre = text(json, "genre");
            playlist.folder = text(json, "folder");
            // builtAt, shuffleMode, repeatMode, items and current are required; the getters throw
            // JSONException when one is missing.
            playlist.builtAt = json.getLong("builtAt");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject track = items.getJSONObject(i);
                final AudioItem item = new AudioItem(AudioItem.Source.valueOf(track.getString("source")),
                        text(track, "uri"), text(track, "title"), text(track, "description"));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                playlist.items.add(item);
            }
            playlist.current = json.getInt("current");
            // A missing order leaves the field null, so isShuffled makes a fresh order when
            // SHUFFLE needs one.
            final JSONArray order = json.optJSONArray("order");
            if (order != null) {
                playlist.order = new int[order.length()];
                for (int i = 0; i < playlist.order.length; i++) {
                    playlist.order[i] = order.getInt(i);
                }
            }
            return playlist;
        }

        private static String text(final JSONObject json, final String key) throws JSONException {
            // A missing key becomes null; a present value is read with getString.
            return json.has(key) ? json.getString(key) : null;
        }
    }
}
