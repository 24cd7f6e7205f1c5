/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the last loaded or expanded playlist in a static field that other code reads through
 * getCurrentPlaylist. Every status change is held in memory and also written to private shared
 * preferences, so the static helpers such as isLoading can check progress from any component.
 * Results go out as local broadcasts built from getActionPrefix plus an action name. A CANCEL
 * intent is handled in onStartCommand on the main thread, which flags the volatile fields that the
 * worker thread checks after loading or building.
 */
package id.norlavan.lagusundasedih;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio475695_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives each service instance; an IntentService instance can stop
	 * once its queue is empty, while this value stays for the life of the process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields here are written on the main thread in onStartCommand and onDestroy and
	 * read on the worker thread in onHandleIntent.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;

	public Audio475695_PlaylistManager() {
		super("Audio475695_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age
	 * loads. An intent without this extra gets one day instead, the default read at 333.
	 */
	static Intent createLoadIntent(Context context, String loadFileName) {
		Intent anIntent = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Audio475695_PlaylistManager.class);
		anIntent.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME", loadFileName);
		anIntent.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return anIntent;
	}
	/**
	 * Returns null unless the read succeeds, is not cancelled and is fresh enough. For example,
	 * with a max age of 86400000 ms and a file saved two days earlier, the age is 172800000, which
	 * is greater than the max, so the status becomes STALE and the result is null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the time spent loading is not counted in
				// the age. A negative age, meaning the saved time is later than now, is also
				// treated as STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!loader.isCancelled()) {
					long playlistAge = now - loader.savedTimeMillis;

					if (maxAgeMillisecs > 0 && (playlistAge < 0
							|| playlistAge > maxAgeMillisecs) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// A cancelled read returns null without changing the status here.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Any stored text goes through valueOf, so
	 * it must be the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"id.norlavan.lagusundasedih.Audio475695.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return "id.norlavan.lagusundasedih.Audio475695.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio475695_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null or empty filename is rejected before any write. The error broadcast then carries that
	 * filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// This replaces any earlier loader. While the status is SAVING, onDestroy leaves this
			// loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException ioEx) {
					ioEx.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is kept for broadcastError to read. commit writes synchronously on the worker
	 * thread, so readStatus in other components sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus("STATUS", newStatus);
	}
	private void broadcastSaved(String filename) {
		Intent anIntent = new Intent();
		anIntent.setAction(getActionPrefix()
				+ "broadcast.PLAYLIST_SAVED");
		anIntent.addCategory(Intent.CATEGORY_DEFAULT);
		anIntent.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(anIntent);
	}

	private void storeStatus(String key,
		PlaylistStatus pStatus) {
		SharedPreferences prefs = getSharedPreferences(
				"id.norlavan.lagusundasedih.Audio475695.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, pStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * The STATUS extra is the value last given to setStatus, so every caller sets the status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent anIntent = new Intent();
		anIntent.setAction(getActionPrefix()
				+ "broadcast.ERROR");
		anIntent.addCategory(Intent.CATEGORY_DEFAULT);
		anIntent.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			anIntent.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistID != null) {
			anIntent.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.PLAYLIST_ID",
					playlistID);
		}
		broadcaster.sendBroadcast(anIntent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here and also in isSaving, so during an expand both checks return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't cancel loading if we're currently saving a playlist.
		if (status != PlaylistStatus.SAVING) {
			// The loader is stopped by setting its state field directly. The expander below is
			// cancelled in every case, even while saving.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is stored first, and every branch below replaces it; a cancelled read is
				// then reported as CANCELLED_LOADING.
				setStatus(PlaylistStatus.LOADING);
				Playlist pl = null;

				final String filename = intent.getStringExtra(
						"id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME");

				final long maxAgeMillisecs = intent.getLongExtra(
						"id.norlavan.lagusundasedih.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS
				);

				if (filename == null || "".equals(filename)) {
					// No filename supplied; abort!
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					pl = loadPlaylist(filename, maxAgeMillisecs);

					// cancelled is only ever set to true, so once a CANCEL arrives, any later LOAD
					// handled by this instance is also reported as cancelled.
					if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						Intent anIntent = new Intent();
						anIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_LOADED");
						anIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = pl;
						anIntent.putExtra(
								"id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME", filename);
						anIntent.putExtra(
								"id.norlavan.lagusundasedih.PlaylistManager.extra.PLAYLIST_ID", pl.id);
						broadcaster.sendBroadcast(anIntent);
					} else {
						Intent anIntent = new Intent();
						anIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_NOT_LOADED");
						anIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers learn why nothing loaded from the status that loadPlaylist set
						// last, such as STALE or NOT_FOUND.
						anIntent.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.STATUS",
								status.name());
						anIntent.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME",
								filename);
						broadcaster.sendBroadcast(anIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currPlaylist = currentPlaylist;
				if (currPlaylist == null) {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured before building, so the error broadcasts below name the
				// playlist that was being expanded.
				final String playlistID = currPlaylist.id;

				// These ids name string-array resources; the four arrays are read at 412 and
				// passed to addTracks.
				final int filesResID = intent.getIntExtra(
						"id.norlavan.lagusundasedih.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResID = intent.getIntExtra(
						"id.norlavan.lagusundasedih.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResID = intent.getIntExtra(
						"id.norlavan.lagusundasedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResID = intent.getIntExtra(
						"id.norlavan.lagusundasedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra(
						"id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME");
				// An empty filename turns off saving. A null filename still passes this test and
				// then makes savePlaylist report ERROR_SAVING.
				final boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(
								"id.norlavan.lagusundasedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false
						);

				Playlist expandedPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currPlaylist.id);
					return;
				} else {
					if (currPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(currPlaylist.id,
									currPlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(
										filesResID);
								final String[] titles = res.getStringArray(
										titlesResID);
								final String[] descriptions =
										res.getStringArray(descriptionsResID);
								final String[] trackTypes = res.getStringArray(
										trackTypesResID);

								// Set some optional properties from the
								// current playlist on the builder
								expander.creator = currPlaylist.creator;
								expander.image = currPlaylist.image;
								expander.annotation = currPlaylist.annotation;
								expander.info = currPlaylist.info;
								expandedPlaylist = expander.addTracks(
										files, titles, descriptions, trackTypes
								).build();
							}
						}
					}
				}

				// Checked again after build because onStartCommand can cancel the expander on the
				// main thread while tracks are being added.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which also replaces
						// currentPlaylist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent anIntent = new Intent();
						anIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_EXPANDED");
						anIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the one that was expanded, so a later
						// SAVE writes the expanded version.
						currentPlaylist = expandedPlaylist;
						anIntent.putExtra(
								"id.norlavan.lagusundasedih.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id
						);
						broadcaster.sendBroadcast(anIntent);
						// The save runs after the EXPANDED broadcast, so the stored status then
						// moves to SAVING and on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist replaces
				// SAVING with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						"id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				/* NOP; cancellation is handled in onStartCommand(). */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Cancel is handled here because onStartCommand runs at once on the main thread, while
			// onHandleIntent would wait in the queue behind the work it needs to stop.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Halt the loading loop if necessary
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}

		// super still queues the intent, so CANCEL also reaches onHandleIntent, which does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
