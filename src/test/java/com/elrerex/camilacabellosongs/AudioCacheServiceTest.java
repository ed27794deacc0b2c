/*
 * Drives AudioCacheService end to end against a local HTTP server: commands go in as start intents
 * or as calls on the bound service, Host runs whatever services they start, and the local
 * broadcasts that come back are recorded and read as a space-separated list of event names. Each
 * test starts from a reset broadcast manager, a cleared static cacheMaps field and a new service,
 * so no cache state carries over from one test to the next.
 */
package com.elrerex.camilacabellosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Commands and recorded broadcasts are built from these prefixes, so they must match the
	 * strings the service uses.
	 */
	private static final String ACTION = "com.example.camilacabellosongs.AudioCache.";
	private static final String EXTRA = "com.example.camilacabellosongs.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String song;
	private List<Intent> broadcasts;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		// cacheMaps is static and outlives a test's service, so it is cleared to make each test
		// build its maps anew.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// One path answers as audio and one as an HTML page, so a download can be tried against
		// either content type.
		server = Host.serve("/song.mp3", "audio/mpeg", "song bytes", "/page.mp3", "text/html", "<html></html>");
		song = Host.url(server, "/song.mp3");
		broadcasts = Host.record(ACTION + "broadcast.DOWNLOADING", ACTION + "broadcast.DOWNLOADED",
				ACTION + "broadcast.ALREADY_IN_CACHE", ACTION + "broadcast.DELETED", ACTION + "broadcast.SAVED",
				ACTION + "broadcast.LOADED", ACTION + "broadcast.ERROR");
		startService();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void startService() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	/** Hands the service a command as the system would, then runs what it starts. */
	private String command(String action, String extra, String value) throws Exception {
		broadcasts.clear();
		// Request flags 0 and start id 1; Host then runs every service this start queued, such as
		// the downloader, before the events are read.
		controller.withIntent(new Intent(ACTION + "action." + action).putExtra(EXTRA + extra, value)).startCommand(0, 1);
		Host.runStartedServices();
		return events();
	}

	private String events() {
		final StringBuilder events = new StringBuilder();
		for (Intent intent : broadcasts) {
			// Cutting the prefix and the ten characters of "broadcast." leaves the event name, so
			// ACTION + "broadcast.DOWNLOADED" becomes DOWNLOADED.
			events.append(events.length() > 0 ? " " : "").append(intent.getAction().substring(ACTION.length() + 10));
		}
		return events.toString();
	}

	/**
	 * Reaches the service through the binder that onBind returns, as a bound client would.
	 */
	private AudioCacheService bind() {
		@SuppressWarnings("unchecked")
		final ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent());
		return binder.getService();
	}

	@Test
	public void downloadsATrackIntoTheCache() throws Exception {
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		final List<Notification> progress = new ArrayList<Notification>();
		final IntentFilter filter = new IntentFilter("com.example.camilacabellosongs.FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Each progress broadcast captures the download notification as it stands at that moment,
		// so the first entry shows its text as the download starts.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
			}
		}, filter);

		// A fresh download reports DOWNLOADING then DOWNLOADED, and leaves the item in state
		// DOWNLOADED rather than READY.
		assertEquals("DOWNLOADING DOWNLOADED", command("DOWNLOAD", "FROM_URI", song));
		assertEquals("song bytes", new String(Files.readAllBytes(new File(service.getItemPath(song)).toPath()), "UTF-8"));
		assertTrue(service.isCachedFile(song));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(song).status);
		assertEquals("song.mp3", progress.get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void anHtmlAnswerOrNoConnectionDownloadsNothing() throws Exception {
		final String page = Host.url(server, "/page.mp3");
		// The HTML answer at a .mp3 path ends in ERROR, and no file is left at the item's path.
		assertEquals("DOWNLOADING ERROR", command("DOWNLOAD", "FROM_URI", page));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).status);
		assertFalse(new File(service.getItemPath(page)).exists());

		// With no active network the command broadcasts nothing and adds no item.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("", command("DOWNLOAD", "FROM_URI", song));
		assertFalse(service.hasCacheItem(song));
		assertOutOfForeground();
	}

	@Test
	public void aSecondDownloadFindsTheTrackInTheCache() throws Exception {
		command("DOWNLOAD", "FROM_URI", song);
		assertEquals("ALREADY_IN_CACHE", command("DOWNLOAD", "FROM_URI", song));
		// A track already cached is reported only as ALREADY_IN_CACHE, with no DOWNLOADING, and
		// its state becomes READY.
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(song).status);
		assertOutOfForeground();
	}

	/** A DOWNLOAD that starts no download leaves no "Downloading" notification behind. */
	private void assertOutOfForeground() {
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		command("DOWNLOAD", "FROM_URI", song);
		final File file = new File(service.getItemPath(song));
		command("DELETE", "FROM_URI", song);
		// The delete finishes off the main thread, so the test waits for its broadcast rather than
		// reading events at once.
		Host.waitFor(() -> !broadcasts.isEmpty());
		assertEquals("DELETED", events());
		assertFalse(file.exists());
		assertFalse(service.isCachedFile(song));
		// After a delete the key stays in the map as READY, but no longer counts as a cached file.
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(song).status);

		// A delete that ends after the service is destroyed still reports DELETED.
		command("DOWNLOAD", "FROM_URI", song);
		final List<Runnable> deletes = new ArrayList<Runnable>();
		// Holding the delete's task instead of running it lets the service be destroyed first;
		// running it afterwards and idling the main looper delivers its result.
		ShadowPausedAsyncTask.overrideExecutor(deletes::add);
		command("DELETE", "FROM_URI", song);
		controller.destroy();
		deletes.get(0).run();
		Host.idle();
		assertEquals("DELETED", events());
	}

	@Test
	public void saveWritesTheMapOnlyWhenAsked() throws Exception {
		command("DOWNLOAD", "FROM_URI", song);
		assertEquals("SAVED", command("SAVE_CACHE", "FILENAME", "main.cache"));
		assertTrue(AudioCacheLoader.load(app, "main.cache").isCachedFile(song));

		// Nothing changed since the save, so with ONLY_IF_CHANGED the service is expected to start
		// no further service.
		controller.withIntent(new Intent(ACTION + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "main.cache")
				.putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 2);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aBoundClientLoadsASavedCache() throws Exception {
		command("DOWNLOAD", "FROM_URI", song);
		command("SAVE_CACHE", "FILENAME", "main.cache");
		// Clearing the static maps and making a new service acts like a fresh process, so the
		// track can only come back from main.cache.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		startService();
		broadcasts.clear();

		bind().setCurrentCache("main.cache", false);
		Host.runStartedServices();
		assertEquals("LOADED", events());
		assertTrue(service.isCachedFile(song));

		broadcasts.clear();
		bind().setCurrentCache("never.cache", false);
		Host.runStartedServices();
		assertEquals("ERROR", events());
	}

	@Test
	public void mergeTakesAnotherFilesEntriesAndDeletesIt() throws Exception {
		command("DOWNLOAD", "FROM_URI", song);
		// A second map, with a limit of eight and no listener, holds one flagged key and is saved
		// as other.cache to be merged in.
		final AudioCacheMap other = new AudioCacheMap(8, null);
		other.setItemFlag("http://other/track.mp3", true);
		AudioCacheSaver.save(app, "other.cache", other);

		Host.run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
				.putExtra(EXTRA + "FILENAME", "other.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		// The merge deletes other.cache when it is done, so the test waits for the file to vanish
		// before checking the merged entries.
		Host.waitFor(() -> !app.getFileStreamPath("other.cache").exists());
		assertTrue(service.isCachedFile(song));
		assertTrue(service.isCachedFile("http://other/track.mp3"));
		assertTrue(AudioCacheService.isFileNotFound(app, "other.cache"));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
		final AudioCacheService client = bind();
		client.setCurrentCache("other.cache", false);
		client.download(song);
		client.setCurrentCache("main.cache", false);
		broadcasts.clear();
		Host.runStartedServices();
		// The download was asked for while other.cache was current: the test expects ERROR first,
		// as for a cache file never written, then the track downloaded and saved into other.cache,
		// while main.cache's map never gets it.
		assertEquals("ERROR DOWNLOADED SAVED", events());
		assertTrue(AudioCacheLoader.load(app, "other.cache").isCachedFile(song));
		assertFalse(service.hasCacheItem(song));
	}

	@Test
	public void aBoundClientDownloadsAndReadsTheItem() throws Exception {
		// The call returns before anything is fetched; the item reaches DOWNLOADED only after Host
		// runs the services it started.
		assertTrue(bind().download(song));
		Host.runStartedServices();
		assertEquals(CacheItem.CacheState.DOWNLOADED, bind().getCacheItem(song).status);
		assertNotNull(bind().getItemPath(song));
		assertTrue(new File(bind().getItemPath(song)).isFile());
	}
}
