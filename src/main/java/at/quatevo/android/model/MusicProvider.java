/*
 * Keeps the app's in-memory music catalog and turns remote JSON listings of tracks, genres,
 * playlists and users into MediaBrowser items. The static async loaders fetch on an AsyncTask
 * background thread. Each stores its result in the shared mcpVars.mMusicListByGenre map under a
 * section key, wraps the tracks into the static mMusicList, and hands the items to a
 * CallbackRemote on the main thread. getChildren later rebuilds browse items from those sections,
 * so a section is listed only after its loader has run. The instance catalog from
 * MusicProviderSource moves through NON_INITIALIZED, INITIALIZING and INITIALIZED, and shuffle and
 * search return nothing until it reaches INITIALIZED.
 */
package at.quatevo.android.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import at.quatevo.android.R;
import at.quatevo.android.utils.Luser;
import at.quatevo.android.utils.MediaHelper;
import at.quatevo.android.utils.MediaIDHelper;
import at.quatevo.android.utils.Sc;
import at.quatevo.android.utils.TvHelper;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple data provider for music tracks. The actual metadata source is delegated to a
 * MusicProviderSource defined by a constructor argument of this class.
 */
public class MusicProvider {

	/**
	 * Static, so every MusicProvider instance and the static loaders append to the same list; the
	 * copy-on-write list lets getMusic and search iterate a snapshot while background tasks keep
	 * adding.
	 */
	private static final List<MutableMediaMetadata> mMusicList = new CopyOnWriteArrayList<>();

	/**
	 * Iterated once by retrieveMedia to fill the instance catalog.
	 */
	private          MusicProviderSource            mSource;
	/**
	 * Volatile because retrieveMedia changes it on a background thread while callers on other
	 * threads read it.
	 */
	private volatile State                          mCurrentState = State.NON_INITIALIZED;

	/**
	 * Uses RemoteJSONSource as the default catalog source.
	 */
	public MusicProvider() { this(new RemoteJSONSource()); }

	public MusicProvider(MusicProviderSource source) {
		this.mSource = source;
		// Each construction swaps in an empty shared section map, which drops any sections that
		// earlier instances or loaders stored.
		mcpVars.mMusicListByGenre = new ConcurrentHashMap<>();
	}

	/**
	 * Loads the next page of tracks for a category and appends them to the cached section.
	 */
	public static void retrieveMediaAsync(final Context context, final String category, final CallbackRemote callback) {
		AsyncTask<Void, Void, List<MediaBrowserCompat.MediaItem>> task = new AsyncTask<Void, Void, List<MediaBrowserCompat.MediaItem>>() {
			@Override protected List<MediaBrowserCompat.MediaItem> doInBackground(Void... params) {
				try {
					ArrayList<MediaMetadataCompat> remoteJSON = new ArrayList<>();
					List<MediaMetadataCompat> remoteList, remoteJSONL;

					// Genre categories such as "genre/<id>" share the single "__GENRE__" cache
					// slot; any other category is keyed by its own name.
					remoteList = mcpVars.mMusicListByGenre.get(category.startsWith("genre/") ? "__GENRE__" : category);

					int nextPage = 1;

					if (remoteList != null) {
						// The next page comes from the number of cached tracks. With 40 cached and
						// a limit of 20, nextPage is 1 + 2 = 3; an absent or empty cache asks for
						// page 1.
						nextPage += (int) Math.floor(remoteList.size() / Sc.trackResultsLimit);
						// Cached tracks go first, so the section stored by makeSectionList holds
						// every page loaded so far and not only the new one.
						remoteJSON.addAll(remoteList);
					}

					remoteJSONL = RemoteJSONSource.getRemoteTracks(context, category, nextPage);

					// Created here on demand because this loader can run before anything else has
					// set mainResults.
					if (mcpVars.mainResults == null) {
						mcpVars.mainResults = new CopyOnWriteArrayList<>();
					}

					if (remoteJSONL != null) {
						remoteJSON.addAll(remoteJSONL);
						mcpVars.mainResults.addAll(remoteJSONL);
						// A null page result skips this step, and the task then returns null, just
						// as it does on a JSONException.
						return makeSectionList(category.startsWith("genre/") ? "__GENRE__" : category, remoteJSON);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;
			}

			// Runs on the main thread; the callback gets the whole accumulated section, or null
			// when the fetch failed.
			@Override protected void onPostExecute(List<MediaBrowserCompat.MediaItem> remoteJSON) {
				if (callback != null) {
					callback.onMusicReady(remoteJSON);
				}
			}
		};

		task.execute();
	}

	/**
	 * Converts metadata to browse items in list order: playable entries become "__SECTION__" items
	 * and the rest become browsable children of the category. Each entry is also wrapped and
	 * appended to mMusicList so that getMusic can find it. The category's section is replaced by
	 * exactly this list, so callers must pass the full set they want kept.
	 */
	public static List<MediaBrowserCompat.MediaItem> makeSectionList(String category, ArrayList<MediaMetadataCompat> remoteJSON) {
		List<MediaMetadataCompat> mutableMetadataCompatList = new ArrayList<>();
		List<MediaBrowserCompat.MediaItem> mediaItems       = new ArrayList<>();
		MediaMetadataCompat item;
		MediaBrowserCompat.MediaItem cItem;

		for (int i = 0; i < remoteJSON.size(); i++) {
			item = remoteJSON.get(i);

			if (MediaHelper.isPlayable(item)) {
				cItem = MediaHelper.createMediaItem(item, "__SECTION__");
				mediaItems.add(cItem);
			} else {
				cItem = MediaHelper.createBrowsableMediaItem(item, category);
				mediaItems.add(cItem);
			}

			String            mediaId    = item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
			MutableMediaMetadata trackCopy = new MutableMediaMetadata(mediaId, item);
			mMusicList.add(trackCopy);
			mutableMetadataCompatList.add(item);
		}

		mcpVars.mMusicListByGenre.put(category, mutableMetadataCompatList);

		return mediaItems;
	}

	/**
	 * Loads the next page of a genre given as "genre/<id>" into the shared "__GENRE__" section,
	 * and returns the cached items followed by the new page.
	 */
	public static void retrieveGenreAsync(final Context context, final String category, final CallbackRemote callback) {
		AsyncTask<Object, Object, List<MediaBrowserCompat.MediaItem>> task = new AsyncTask<Object, Object, List<MediaBrowserCompat.MediaItem>>() {
			@Override protected List<MediaBrowserCompat.MediaItem> doInBackground(Object... params) {
				List<MediaBrowserCompat.MediaItem> mediaBrowserItems = null;

				try {
					mediaBrowserItems = new ArrayList<>();
					MediaMetadataCompat item;
					MediaBrowserCompat.MediaItem cItem;
					JSONObject dObj;
					JSONArray  dArr;
					ArrayList<MediaMetadataCompat> remoteJSON = new ArrayList<>();
					List<MediaMetadataCompat> remoteList;
					int nextPage = 1;

					remoteList = mcpVars.mMusicListByGenre.get("__GENRE__");

					// The shared list is continued only when it holds this genre's pages; another
					// genre's list leaves this one at its first page.
					if (remoteList != null && !remoteList.isEmpty() && category.split("/")[1].equals(remoteList.get(0).getString(MediaMetadataCompat.METADATA_KEY_GENRE))) {
						// Same page arithmetic as retrieveMediaAsync: 20 cached tracks with a
						// limit of 20 ask for page 2.
						nextPage = ((int) Math.floor(remoteList.size() / Sc.trackResultsLimit)) + 1;
						remoteJSON.addAll(remoteList);
						// Cached tracks are emitted first, so the callback receives the full list
						// rather than only the fetched page.
						for (int i = 0; i < remoteList.size(); i++) {
							mediaBrowserItems.add(MediaHelper.createMediaItem(remoteList.get(i), "__GENRE__"));
						}
					}

					// The genre value taken from the media id selects the URL; a failed fetch ends
					// in the outer catch.
					dArr = Utils.getJsonArray(context, Sc.getGenreUrl(MediaIDHelper.extractBrowseCategoryValueFromMediaID(category), nextPage));

					ArrayList<MediaMetadataCompat> mediaMetadataCompats = new ArrayList<>();

					for (int i = 0; i < dArr.length(); i++) {
						// A malformed entry is skipped, and the rest of the page still loads.
						try {
							dObj = dArr.getJSONObject(i);
							item = MediaHelper.buildFromJSON(dObj, category.split("/")[1], i, dArr.length());
							mcpVars.mainResults.add(item);
							cItem = MediaHelper.createMediaItem(item, "__GENRE__");
							mediaBrowserItems.add(cItem);

							String            mediaId    = item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
							MutableMediaMetadata trackCopy = new MutableMediaMetadata(mediaId, item);
							mMusicList.add(trackCopy);
							mediaMetadataCompats.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					remoteJSON.addAll(mediaMetadataCompats);
					// Stored as the cached tracks plus the new ones, so the size read on the next
					// call yields the following page number.
					mcpVars.mMusicListByGenre.put("__GENRE__", remoteJSON);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Never null, because the list is created at the start of the try. After an
				// exception the callback may therefore get only the cached items or an empty list.
				return mediaBrowserItems;
			}

			@Override protected void onPostExecute(List<MediaBrowserCompat.MediaItem> mediaBrowserItems) {
				if (callback != null) {
					callback.onMusicReady(mediaBrowserItems);
				}
			}
		};

		task.execute();
	}

	/**
	 * Loads the first page of a user's tracks, likes and playlists and returns them as one list in
	 * that order, with each part also stored as its own section.
	 */
	public static void retrieveUserData(final Context context, final String category, final CallbackRemote callback) {
		AsyncTask<Void, Void, List<MediaBrowserCompat.MediaItem>> task = new AsyncTask<Void, Void, List<MediaBrowserCompat.MediaItem>>() {
			@Override protected List<MediaBrowserCompat.MediaItem> doInBackground(Void... params) {
				try {
					List<MediaBrowserCompat.MediaItem> resJSON, _resJSON;
					// A TV id of the form "user/tv/<x>" is reduced to "user/<x>", so both forms
					// reach the same endpoints and section keys.
					String cat = category.replace("user/tv/", "user/");

					// Each kind is stored under "<cat>/tracks", "<cat>/likes" or
					// "<cat>/playlists", which are the ids that getChildren reads for user
					// sections.
					resJSON = processArray(RemoteJSONSource.getRemoteTracks(context, cat+"/tracks", 1), cat+"/tracks");
					_resJSON = processArray(RemoteJSONSource.getRemoteTracks(context, cat+"/likes", 1), cat+"/likes");
					resJSON.addAll(_resJSON);
					_resJSON = processArray(RemoteJSONSource.getRemoteTracks(context, cat+"/playlists", 1), cat+"/playlists");
					resJSON.addAll(_resJSON);

					return resJSON;
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override protected void onPostExecute(List<MediaBrowserCompat.MediaItem> remoteJSON) {
				if (callback != null) {
					callback.onMusicReady(remoteJSON);
				}
			}
		};

		task.execute();
	}

	/**
	 * Turns one fetched list into browse items and a stored section. A null list, or a mainResults
	 * that has not been created yet, gives an empty list, so one missing kind does not stop the
	 * others.
	 */
	private static List<MediaBrowserCompat.MediaItem> processArray(ArrayList<MediaMetadataCompat> aJSON, String cat) {
		if (aJSON != null && mcpVars.mainResults != null) {
			mcpVars.mainResults.addAll(aJSON);
			return makeSectionList(cat, aJSON);
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * Fetches page 0 of a playlist id and stores its tracks under the "playlist" section, creating
	 * every item with "playlist" as its parent.
	 */
	public static void retrievePlaylistAsync(final String category, final CallbackRemote callback) {
		AsyncTask<Object, Object, List<MediaBrowserCompat.MediaItem>> task = new AsyncTask<Object, Object, List<MediaBrowserCompat.MediaItem>>() {
			@Override protected List<MediaBrowserCompat.MediaItem> doInBackground(Object... params) {
				JSONObject        dObj;
				JSONArray         dArr;
				String            resJSON;
				List<MediaMetadataCompat>         mediaMetadataCompats = new ArrayList<>();
				MediaMetadataCompat               item;
				MediaBrowserCompat.MediaItem      cItem;
				List<MediaBrowserCompat.MediaItem> mediaBrowserItems   = null;

				try {
					resJSON = Utils.getUrl(Sc.getPlaylistUrl(category, 0));
					dArr = new JSONArray(resJSON);
					mediaBrowserItems = new ArrayList<>();

					for (int i = 0; i < dArr.length(); i++) {
						try {
							dObj = dArr.getJSONObject(i);
							item = MediaHelper.buildFromJSON(dObj, category.split("/")[1], i, dArr.length());
							mcpVars.mainResults.add(item);
							cItem = MediaHelper.createMediaItem(item, "playlist");
							mediaBrowserItems.add(cItem);
							String mediaId    = item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
							MutableMediaMetadata trackCopy = new MutableMediaMetadata(mediaId, item);

							mMusicList.add(trackCopy);
							mediaMetadataCompats.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					mcpVars.mMusicListByGenre.put("playlist", mediaMetadataCompats);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Null only when the request or the JSON parse failed before the list was created.
				return mediaBrowserItems;
			}

			@Override protected void onPostExecute(List<MediaBrowserCompat.MediaItem> mediaBrowserItems) {
				if (callback != null) {
					callback.onMusicReady(mediaBrowserItems);
				}
			}
		};

		task.execute();
	}

	/**
	 * Fetches the genre catalog and stores each genre under the "genres" section as minimal
	 * metadata that holds only an id and a title.
	 */
	public static void retrieveGenresAsync(final Context context, final CallbackRemote callback) {
		AsyncTask<Object, Object, List<MediaBrowserCompat.MediaItem>> task = new AsyncTask<Object, Object, List<MediaBrowserCompat.MediaItem>>() {
			@Override protected List<MediaBrowserCompat.MediaItem> doInBackground(Object... params) {
				JSONObject        dObj;
				JSONArray         dArr;
				String            resJSON;
				List<MediaMetadataCompat>         mediaMetadataCompats  = new ArrayList<>();
				List<MediaBrowserCompat.MediaItem> mediaBrowserItems = null;

				try {
					resJSON = Utils.getUrl(Sc.getGenresUrl());
					dArr = new JSONArray(resJSON);
					mediaBrowserItems = new ArrayList<>();

					for (int i = 0; i < dArr.length(); i++) {
						try {
							dObj = dArr.getJSONObject(i);

							// Entries with a missing or empty name are left out of both the
							// returned items and the stored section.
							if (dObj.optString("name").length() != 0) {
								mediaBrowserItems.add(MediaHelper.createBrowsableMediaItem(context, "genre/" + dObj.optString("id"), dObj.optString("name"), "genre"));
								// The stored media id is the bare id; getChildren adds the
								// "genre/" prefix again when it rebuilds these items.
								mediaMetadataCompats.add(new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, dObj.optString("id")).putString(MediaMetadataCompat.METADATA_KEY_TITLE, dObj.optString("name")).build());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					mcpVars.mMusicListByGenre.put("genres", mediaMetadataCompats);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return mediaBrowserItems;
			}

			@Override protected void onPostExecute(List<MediaBrowserCompat.MediaItem> mediaBrowserItems) {
				if (callback != null) {
					callback.onMusicReady(mediaBrowserItems);
				}
			}
		};

		task.execute();
	}

	/**
	 * Resetting the state makes the next retrieveMediaAsync(Callback) reload from the source; the
	 * static list and the shared map used by the static loaders are emptied as well.
	 */
	public void clearResults() {
		mCurrentState = State.NON_INITIALIZED;

		mMusicList.clear();
		mcpVars.mMusicListByGenre.clear();
	}

	/**
	 * Returns a shuffled copy of every cached track, leaving the order of mMusicList itself
	 * unchanged.
	 */
	public Iterable<MediaMetadataCompat> getShuffledMusic() {
		if (mCurrentState != State.INITIALIZED) {
			return Collections.emptyList();
		}
		List<MediaMetadataCompat> shuffled = new ArrayList<>(mMusicList.size());
		for (MutableMediaMetadata mutableMetadata : mMusicList) {
			shuffled.add(mutableMetadata.metadata);
		}
		Collections.shuffle(shuffled);
		return shuffled;
	}

	/**
	 * Returns the stored section list itself, or an empty list for an unknown key.
	 */
	public Iterable<MediaMetadataCompat> getMusicsBySection(String section) {
		if (!mcpVars.mMusicListByGenre.containsKey(section)) {
			return Collections.emptyList();
		}

		return mcpVars.mMusicListByGenre.get(section);
	}

	/**
	 * Very basic implementation of a search that filter music tracks which title containing
	 * the given query.
	 */
	public Iterable<MediaMetadataCompat> searchMusicBySongTitle(String query) { return searchMusic(MediaMetadataCompat.METADATA_KEY_TITLE, query); }

	/**
	 * Very basic implementation of a search that filter music tracks with album containing
	 * the given query.
	 */
	public Iterable<MediaMetadataCompat> searchMusicByAlbum(String query) { return searchMusic(MediaMetadataCompat.METADATA_KEY_ALBUM, query); }

	/**
	 * Very basic implementation of a search that filter music tracks with artist containing
	 * the given query.
	 */
	public Iterable<MediaMetadataCompat> searchMusicByArtist(String query) { return searchMusic(MediaMetadataCompat.METADATA_KEY_ARTIST, query); }

	/**
	 * Matches a case-insensitive substring, with Locale.US applied to both sides, so the query
	 * "Rock" matches the title "Hard rock live". Returns an empty list until the catalog is
	 * INITIALIZED.
	 */
	Iterable<MediaMetadataCompat> searchMusic(String metadataField, String query) {
		if (mCurrentState != State.INITIALIZED) {
			return Collections.emptyList();
		}
		ArrayList<MediaMetadataCompat> result = new ArrayList<>();
		query = query.toLowerCase(Locale.US);
		for (MutableMediaMetadata mutableMetadata : mMusicList) {
			if (mutableMetadata.metadata.getString(metadataField).toLowerCase(Locale.US).contains(query)) {
				result.add(mutableMetadata.metadata);
			}
		}

		return result;
	}

	/**
	 * Searches mMusicList first, then mcpVars.searchResults, then mcpVars.getMMCByMediaId, and
	 * returns the first match found.
	 */
	public MediaMetadataCompat getMusic(String mediaId) {
		for (MutableMediaMetadata mutableMetadata : mMusicList) {
			if (mutableMetadata.trackId.equals(mediaId)) {
				return mutableMetadata.metadata;
			}
		}

		for (MediaMetadataCompat metadata : mcpVars.searchResults) {
			if (metadata.getDescription().getMediaId().equals(mediaId)) {
				return metadata;
			}
		}

		return mcpVars.getMMCByMediaId(mediaId);
	}

	public void putMusicMM(final MutableMediaMetadata mutableMediaMetadata) {
		mMusicList.add(mutableMediaMetadata);
	}

	/**
	 * Returns the wrapper held in mMusicList. A match in the search results is wrapped in a new
	 * object that is not in the list, and no match at all gives null.
	 */
	public MutableMediaMetadata getMusicMM(String mediaId) {
		for (MutableMediaMetadata mutableMetadata : mMusicList) {
			if (mutableMetadata.trackId.equals(mediaId)) {
				return mutableMetadata;
			}
		}
		for (MediaMetadataCompat metadata : mcpVars.searchResults) {
			if (metadata.getDescription().getMediaId().equals(mediaId)) {
				return new MutableMediaMetadata(mediaId, metadata);
			}
		}

		return null;
	}

	/**
	 * Metadata cannot be changed in place, so a copy that carries both bitmaps is built and then
	 * assigned to the track's wrapper.
	 */
	public synchronized void updateMusicArt(String mediaId, Bitmap albumArt, Bitmap icon) {
		MediaMetadataCompat metadata = getMusic(mediaId);

		metadata = new MediaMetadataCompat.Builder(metadata)

				// high resolution album art
				.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)

				// small version of the album art for the media description
				.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, icon)

				.build();

		MutableMediaMetadata mutableMetadata = getMusicMM(mediaId);

		// A fresh wrapper made from search results is not in mMusicList, so one is added here so
		// that later lookups see the new art.
		if (mutableMetadata == null || !mMusicList.contains(mutableMetadata)) {
			mutableMetadata = new MutableMediaMetadata(mediaId, metadata);
			putMusicMM(mutableMetadata);
		}

		mutableMetadata.metadata = metadata;
	}

	/**
	 * Sends a "like" toggle for the track found through mcpVars.getMMCByMediaId.
	 */
	public void toggleFavorite(Context context, String mediaId) {
		toggleAction(context, "like", mcpVars.getMMCByMediaId(mediaId));
	}

	private void toggleAction(Context context, String action, MediaMetadataCompat mm) {
		// The target path is the track's "permalink" and "tpermalink" values joined by a slash.
		String url = Sc.getToggleActionUrl(mm.getString("permalink") + "/" + mm.getString("tpermalink"), action);
		Utils.l(url);
		// Sent through the shared Volley queue; the response is only logged, and no error listener
		// is set.
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override public void onResponse(JSONObject response) {
				Utils.l("toggleAct: " + response);
			}
		}, null);
		mcpVars.sInstance.addToRequestQueue(req);
	}

	/**
	 * Loads the instance catalog once. When it is already INITIALIZED, the callback runs at once
	 * on the caller's thread with true.
	 */
	public void retrieveMediaAsync(final Callback callback) {
		if (mCurrentState == State.INITIALIZED) {
			if (callback != null) {
				// Nothing to do, execute callback immediately
				callback.onMusicCatalogReady(true);
			}
			return;
		}

		// Asynchronously load the music catalog in a separate thread
		RetrieveAsync task = new RetrieveAsync();
		task.callback = callback;

		task.execute();
	}

	/**
	 * Groups mMusicList by genre into a new map and replaces the shared section map with it, so
	 * the sections that the static loaders stored are dropped.
	 */
	private synchronized void buildListsByGenre() {
		ConcurrentMap<String, List<MediaMetadataCompat>> newMusicListByGenre = new ConcurrentHashMap<>();

		for (MutableMediaMetadata mutableMetadata : mMusicList) {
			String            genre   = mutableMetadata.metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
			List<MediaMetadataCompat> list    = newMusicListByGenre.get(genre);

			if (list == null) {
				list = new ArrayList<>();
				newMusicListByGenre.put(genre, list);
			}

			list.add(mutableMetadata.metadata);
		}

		mcpVars.mMusicListByGenre = newMusicListByGenre;
	}

	/**
	 * Does its work only from NON_INITIALIZED. Because it is synchronized, a second task waits and
	 * then finds the work already done.
	 */
	private synchronized void retrieveMedia() {
		try {
			if (mCurrentState == State.NON_INITIALIZED) {
				mCurrentState = State.INITIALIZING;

				Iterator<MediaMetadataCompat> tracks = mSource.iterator();

				while (tracks.hasNext()) {
					MediaMetadataCompat item     = tracks.next();
					String              mediaId  = item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
					MutableMediaMetadata    trackCopy = new MutableMediaMetadata(mediaId, item);
					mMusicList.add(trackCopy);
				}

				buildListsByGenre();
				mCurrentState = State.INITIALIZED;
			}
		} finally {
			// If iteration or grouping threw, the state falls back to NON_INITIALIZED so that a
			// later call can retry.
			if (mCurrentState != State.INITIALIZED) {
				mCurrentState = State.NON_INITIALIZED;
			}
		}
	}

	/**
	 * Builds the child items for a browse id, and gives an empty list for ids that are not
	 * browsable. Most branches read sections from the shared map, so they stay empty until the
	 * matching loader has run.
	 */
	public List<MediaBrowserCompat.MediaItem> getChildren(String mediaId, Resources resources, boolean compact, Context context) {

		List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

		if (!MediaIDHelper.isBrowseable(mediaId)) {
			return mediaItems;
		}

		if ("__ROOT__".equals(mediaId)) {

			// The root lists live first, then the signed-in entries, then popular, new tracks and
			// genres.
			mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "live", resources.getString(R.string.live), "_fiber_manual_record"));

			if (Luser.user != null) {
				mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "feed", resources.getString(R.string.feed), "_home"));
				mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "tracks", resources.getString(R.string.tracks), "_album"));
				mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "likes", resources.getString(R.string.likes), "_favorite"));
				mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "history", resources.getString(R.string.history), "_history"));
				mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "playlists", resources.getString(R.string.sets), "_library_music"));

				// With compact set, the followers, following, sign-in and sign-out entries are
				// left out.
				if (!compact) {
					mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "followers", resources.getString(R.string.followers), "_group"));
					mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "following", resources.getString(R.string.following), "_supervisor_account"));
				}
			}

			mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "popular", resources.getString(R.string.popular), "_trending_up"));
			mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "new tracks", resources.getString(R.string.new_tracks), "_whatshot"));
			mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "genres", resources.getString(R.string.genres), "_dashboard"));

			// Sign-in or sign-out appears only in the full, non-compact TV UI, and which one
			// depends on whether a user is signed in.
			if (!compact && TvHelper.isTvUiMode(context)) {
				if (Luser.user != null) {
					mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "logout", resources.getString(R.string.sign_out), "_person_outline"));
				} else {
					mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "login", resources.getString(R.string.sign_in), "_person"));
				}
			}
		} else if ("login".equals(mediaId)) {
			mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "login", resources.getString(R.string.activity_login_title), "_person"));
		} else if ("logout".equals(mediaId)) {
			mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "logout", resources.getString(R.string.are_you_sure), "_person_outline"));
		} else if ("refresh".equals(mediaId)) {
			mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "refresh", resources.getString(R.string.reload), "_refresh"));
		} else if (mediaId.startsWith("following/") || (mediaId.startsWith("followers/") && mediaId.split("/").length == 2)) {

			// Any "following/..." id, or a "followers/<x>" id with exactly two segments, opens
			// that user's menu. "followers/abc" qualifies, while "followers/abc/x" falls through
			// to the default branch.
			String sId = mcpVars.getMMCByMediaId(mediaId).getString("permalink");

			mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "user/" + sId + "/tracks", resources.getString(R.string.tracks), "_audiotrack"));
			mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "user/" + sId + "/likes", resources.getString(R.string.likes), "_favorite"));
			mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "user/" + sId + "/playlists", resources.getString(R.string.sets), "_album"));
			mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "user/" + sId + "/followers", resources.getString(R.string.followers), "_group"));
			mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "user/" + sId + "/following", resources.getString(R.string.following), "_supervisor_account"));

		} else if ("genres".equals(mediaId)) {
			try {
				// The try keeps a malformed genre entry from failing the whole call; items built
				// before it stay in the list.
				for (MediaMetadataCompat track : getMusicsBySection(mediaId)) {
					mediaItems.add(MediaHelper.createBrowsableMediaItem(context, "genre/" + track.getDescription().getMediaId(), track.getDescription().getTitle().toString(), "genre"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("playlists".equals(mediaId)) {
			for (MediaMetadataCompat track : getMusicsBySection(mediaId)) {
				mediaItems.add(MediaHelper.createBrowsableMediaItem(track, "playlists"));
			}
		} else if (mediaId.startsWith("__GENRE__")) {
			// For "__GENRE__" ids the second hierarchy element names the stored section to list.
			for (MediaMetadataCompat track : getMusicsBySection(MediaIDHelper.getHierarchy(mediaId)[1])) {
				mediaItems.add(MediaHelper.createMediaItem(track, "__GENRE__"));
			}
		} else if (mediaId.startsWith("user/")) {
			// A "user/<permalink>/<kind>" id reads the section retrieveUserData stored under it.
			for (MediaMetadataCompat track : getMusicsBySection(mediaId)) {
				mediaItems.add(MediaHelper.createMediaItem(track, "user"));
			}
		} else if (mediaId.startsWith("__SECTION__")) {
			// As with genres, the second hierarchy element of a "__SECTION__" id is the section
			// key.
			for (MediaMetadataCompat track : getMusicsBySection(MediaIDHelper.getHierarchy(mediaId)[1])) {
				mediaItems.add(MediaHelper.createMediaItem(track, "__SECTION__"));
			}
		} else {
			// Any other id is a section key in its own right; playable tracks become "__SECTION__"
			// items and the rest become browsable children of this id.
			for (MediaMetadataCompat track : getMusicsBySection(mediaId)) {
				if (MediaHelper.isPlayable(track)) {
					mediaItems.add(MediaHelper.createMediaItem(track, "__SECTION__"));
				} else {
					mediaItems.add(MediaHelper.createBrowsableMediaItem(track, mediaId));
				}
			}
		}

		return mediaItems;
	}

	/**
	 * INITIALIZING lasts only while retrieveMedia runs.
	 */
	public enum State {NON_INITIALIZED, INITIALIZING, INITIALIZED}

	/**
	 * Receives a static loader's items on the main thread; the list can be null, because
	 * retrieveMediaAsync and retrieveUserData return null on failure.
	 */
	public interface CallbackRemote {
		void onMusicReady(List<MediaBrowserCompat.MediaItem> mediaItems);
	}

	public interface Callback {
		void onMusicCatalogReady(boolean success);
	}

	/**
	 * An inner class, so it can call the provider's retrieveMedia; it reports success only when
	 * the state ends as INITIALIZED.
	 */
	public class RetrieveAsync extends AsyncTask<Void, Void, State> {
		public Callback callback;

		@Override protected State doInBackground(Void... params) {
			retrieveMedia();
			return mCurrentState;
		}

		@Override protected void onPostExecute(State current) {
			if (callback != null) {
				callback.onMusicCatalogReady(current == State.INITIALIZED);
			}
		}
	}

}
