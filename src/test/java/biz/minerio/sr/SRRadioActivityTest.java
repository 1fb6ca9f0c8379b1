/*
 * Drives SRRadioActivity, opened the way Main's current tab opens it, against the in-process
 * SHOUTcast and album-art servers that startStubs starts before each test. It checks the links,
 * the play/stop switch, volume, call handling, exit, and the now-playing and cover display. Play
 * and stop run on the thread the screen keeps in its field t, so tests call settle to join it and
 * drain the main looper before asserting. The title and cover come from a timer's poll, so tests
 * await them instead. SRApp holds the player and the play and user states, which is why a second
 * open() sees the first screen's choice.
 */
package biz.minerio.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import albumart.AlbumArtServer;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class SRRadioActivityTest {
	/**
	 * The single SHOUTcast server; Start.stubs hands back the same running one every time, so its
	 * settings outlive a test.
	 */
	private ShoutcastServer station;
	private SRApp app;

	@Before
	public void startStubs() throws Exception {
		station = Start.stubs();
		// Reset before every test because the server is shared: a version or fixed title set by an
		// earlier test would otherwise leak in. A null title makes the title follow playlist.txt
		// again.
		station.setVersion(2);
		station.setTitle(null);
		app = (SRApp) RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds Main, then the screen from the current tab's intent, so the screen gets the same
	 * intent it would get inside the TabHost.
	 */
	private static SRRadioActivity open() {
		return Start.open(Robolectric.buildActivity(Main.class).setup().get());
	}

	/** Waits for the screen's play or stop thread, then runs what it posted. */
	private static void settle(SRRadioActivity radio) throws Exception {
		// t is private, so reflection reads it; joining it ensures the blocking play or stop work
		// has finished before the looper runs the UI updates that work posted.
		Field t = SRRadioActivity.class.getDeclaredField("t");
		t.setAccessible(true);
		((Thread) t.get(radio)).join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the timer's poll has brought the screen to the given state. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 50 ms, about ten seconds, before the final assert fails. Each
		// round sleeps to give the background fetch time, then idles the looper to run what it
		// posted.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Clicks the view, then takes the next activity the screen started; getNextStartedActivity
	 * removes it from the queue, so consecutive calls each see their own click.
	 */
	private static void assertOpens(SRRadioActivity radio, int view, String action, String uri) {
		radio.findViewById(view).performClick();
		Intent intent = shadowOf(radio).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		assertEquals(uri, intent.getDataString());
	}

	private static int icon(SRRadioActivity radio) {
		// The switch shows its state only through its background, so this reads the drawable
		// resource it was created from, such as R.drawable.play or R.drawable.stop.
		return shadowOf(radio.findViewById(R.id.SwitchButton).getBackground()).getCreatedFromResId();
	}

	@Test
	public void screenShowsStationAndCopyrightWithTheirLinks() {
		SRRadioActivity radio = open();
		assertEquals("SR radio", ((TextView) radio.findViewById(R.id.StationText)).getText().toString());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.movableLayout).getVisibility());
		assertEquals("Mobile Streaming Solutions", ((TextView) radio.findViewById(R.id.powered)).getText().toString());
		assertOpens(radio, R.id.StationText, Intent.ACTION_VIEW, radio.getString(R.string.app_website));
		assertOpens(radio, R.id.mainFrameLayout, Intent.ACTION_VIEW, radio.getString(R.string.app_website));
		assertOpens(radio, R.id.powered, Intent.ACTION_VIEW, radio.getString(R.string.company_website));
		assertOpens(radio, R.id.poweredlogo, Intent.ACTION_VIEW, radio.getString(R.string.company_website));
	}

	@Test
	public void linkButtonsOpenPagesAndDialer() {
		SRRadioActivity radio = open();
		assertOpens(radio, R.id.facebookButton, Intent.ACTION_VIEW, radio.getString(R.string.facebook_url));
		assertOpens(radio, R.id.twitterButton, Intent.ACTION_VIEW, radio.getString(R.string.twitter_url));
		assertOpens(radio, R.id.googlePlusButton, Intent.ACTION_VIEW, radio.getString(R.string.googlePlus_url));
		assertOpens(radio, R.id.youtubeButton, Intent.ACTION_VIEW, radio.getString(R.string.youtube_url));
		assertOpens(radio, R.id.phoneButton, Intent.ACTION_DIAL, "tel:" + radio.getString(R.string.phone_no));
	}

	@Test
	public void switchStopsAndStartsAndANewScreenKeepsTheChoice() throws Exception {
		SRRadioActivity radio = open();
		// Opening starts playback without a click, so once settled the player is STARTED and the
		// switch offers stop.
		settle(radio);
		assertTrue(app.getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(app.mediaPlayer).getState());
		assertEquals(R.drawable.stop, icon(radio));

		// A user stop must clear both the play state and the remembered user choice.
		radio.findViewById(R.id.SwitchButton).performClick();
		settle(radio);
		assertFalse(app.getState());
		assertFalse(app.getUserState());
		assertEquals(R.drawable.play, icon(radio));

		// A fresh screen must honour the stored stop choice: it stays stopped and shows play.
		SRRadioActivity again = open();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.getState());
		assertEquals(R.drawable.play, icon(again));

		// Pressing the switch on the new screen restarts the stream and flips the icon back to
		// stop.
		again.findViewById(R.id.SwitchButton).performClick();
		settle(again);
		assertTrue(app.getState());
		assertEquals(R.drawable.stop, icon(again));
	}

	@Test
	public void streamFailuresShowTheirToast() throws Exception {
		// The stream link is the DataSource the player is given, so an exception registered on it
		// is thrown when the app hands the player that link.
		DataSource stream = DataSource.toDataSource(app.getString(R.string.app_shoutcast_link));
		ShadowMediaPlayer.addException(stream, new IOException("Prepare failed.: status=0x1"));
		settle(open());
		assertEquals("Stream offline!", ShadowToast.getTextOfLatestToast());
		assertFalse(app.getState());

		// Any other failure's toast is its message joined directly to its cause's toString:
		// "Broken" + "java.io.IOException: pipe" gives "Brokenjava.io.IOException: pipe".
		ShadowMediaPlayer.addException(stream, new IOException("Broken", new IOException("pipe")));
		settle(open());
		assertEquals("Brokenjava.io.IOException: pipe", ShadowToast.getTextOfLatestToast());

		// Clearing the active network info makes the connectivity check fail for the next screen.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		SRRadioActivity radio = open();
		settle(radio);
		assertEquals("No internet acces!", ShadowToast.getTextOfLatestToast());

		// Pressed after a failed start, the button plays, and the choice says so.
		ShadowMediaPlayer.addException(stream, (IOException) null);
		// Passing null clears the stream's registered failure; the active network is still null at
		// this point.
		radio.findViewById(R.id.SwitchButton).performClick();
		settle(radio);
		assertTrue(app.getState());
		assertTrue(app.getUserState());
	}

	@Test
	public void volumeBarAndKeysFollowTheMusicStream() {
		SRRadioActivity radio = open();
		AudioManager audio = radio.getSystemService(AudioManager.class);
		SeekBar bar = radio.findViewById(R.id.volumeBar);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
		assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), bar.getProgress());

		// Moving the bar sets the music stream volume directly. Each volume key then steps it by
		// one and moves the bar with it: 3 to 4, then back to 3.
		bar.setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(radio.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(4, bar.getProgress());
		assertTrue(radio.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(3, bar.getProgress());
		// Keys other than the volume keys make onKeyDown return false, leaving them unhandled by
		// the screen.
		assertFalse(radio.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void callStopsTheStreamAndIdleRestartsOnlyWhatTheCallStopped() throws Exception {
		SRRadioActivity radio = open();
		settle(radio);
		// Records the thread that creates each new player, to show that the restart's blocking
		// work runs off the main thread.
		Thread[] maker = new Thread[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> maker[0] = Thread.currentThread());
		TelephonyManager phone = radio.getSystemService(TelephonyManager.class);
		MediaPlayer before = app.mediaPlayer;

		// A ringing call stops the stream and releases the old player (END state) on the main
		// looper alone, with no thread to join.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());
		// Going back to idle restarts the stream, because the call was what stopped it; the
		// restart runs on the play thread and uses a new player.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		settle(radio);
		assertTrue(app.getState());
		assertNotSame(before, app.mediaPlayer);
		assertNotSame("prepare() blocks, so not on the main thread", Looper.getMainLooper().getThread(), maker[0]);

		// After a user stop, a call that starts and ends must not restart the stream: only a stop
		// caused by a call is undone.
		radio.findViewById(R.id.SwitchButton).performClick();
		settle(radio);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.getState());
	}

	@Test
	public void exitEndsTheProcess() {
		SRRadioActivity radio = open();
		// The screen inflates its own options menu, then its exit item is selected; ShadowProcess
		// records the kill of the process instead of ending the run.
		Menu menu = new RoboMenu(radio);
		assertTrue(radio.onCreateOptionsMenu(menu));
		assertTrue(radio.onOptionsItemSelected(menu.findItem(R.id.exit)));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void nowPlayingShowsTheV2TitleAndHidesWhenStopped() throws Exception {
		// The title holds an apostrophe and a comma, so the v2 XML escaping (' becomes &apos;)
		// must be undone for the text to match.
		station.setTitle("Nora's Trio - Late Train, Slow Rain");
		SRRadioActivity radio = open();
		TextView playing = radio.findViewById(R.id.NowPlayingText);
		await(() -> playing.getText().toString().equals("Nora's Trio - Late Train, Slow Rain"));
		assertEquals(View.VISIBLE, playing.getVisibility());
		assertTrue(playing.isSelected());
		// Version 2 is recorded because /stats answered; the v1 test below covers the fallback
		// when it is refused.
		assertEquals(2, app.SHOUTcastVersion);
		assertFalse(new Shoutcast(app).getData());

		// The open's own play thread is settled first, so the stop click starts from a playing
		// state. Stopping leaves the view INVISIBLE, which keeps its layout space.
		settle(radio);
		radio.findViewById(R.id.SwitchButton).performClick();
		settle(radio);
		assertEquals(View.INVISIBLE, playing.getVisibility());
	}

	@Test
	public void nowPlayingFallsBackToTheV1SeventhField() throws Exception {
		// As version 1 the server refuses /stats, so the screen must fall back to /7.html. The
		// commas in this title check that everything after the sixth comma is kept: split on every
		// comma, the seventh field would be only "Eddie".
		station.setVersion(1);
		station.setTitle("Eddie, Jo - Don't Wait, Two");
		TextView playing = open().findViewById(R.id.NowPlayingText);
		await(() -> playing.getText().toString().equals("Eddie, Jo - Don't Wait, Two"));
		assertEquals(1, app.SHOUTcastVersion);
		assertFalse(new Shoutcast(app).getData());
	}

	@Test
	public void unreachableServerClearsTheTitle() throws Exception {
		// The port of a socket that is closed straight after binding, so connecting to it is
		// normally refused because nothing listens there any more.
		app.SHOUTcastDomain = "localhost";
		try (ServerSocket closed = new ServerSocket(0)) {
			app.SHOUTcastPort = String.valueOf(closed.getLocalPort());
		}
		// A stale title must be cleared both in the app and on screen when the fetch fails.
		app.CurrentSongTitle = "Old title";
		TextView playing = open().findViewById(R.id.NowPlayingText);
		await(() -> app.CurrentSongTitle.isEmpty() && playing.getText().length() == 0);
	}

	@Test
	public void coverShowsForACatalogueTitleAndCollapsesOtherwise() throws Exception {
		// The art server is already running from startStubs; start here only returns the running
		// instance, so the test can read lastKeywords.
		AlbumArtServer art = AlbumArtServer.start();
		station.setTitle("Blue Sky Band - Morning Light");
		SRRadioActivity radio = open();
		ImageView cover = radio.findViewById(R.id.albumcover);
		// Expected size and margin in pixels for the test's display density: 48 dp and 10 dp.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, radio.getResources().getDisplayMetrics());
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, radio.getResources().getDisplayMetrics());
		await(() -> cover.getLayoutParams().width == size && cover.getDrawable() != null);
		assertEquals(size, cover.getLayoutParams().height);
		assertEquals(margin, ((LinearLayout.LayoutParams) cover.getLayoutParams()).rightMargin);
		// The search keywords are the title lowercased with its hyphen dropped: "Blue Sky Band -
		// Morning Light" becomes "blue sky band morning light".
		assertEquals("blue sky band morning light", art.lastKeywords);
		// Tapping the cover opens the DetailPageURL that the catalogue gives for that title.
		assertOpens(radio, R.id.albumcover, Intent.ACTION_VIEW, "http://www.example.com/album/morning-light");

		// A title with no catalogue entry gets the NoExactMatches answer, so the cover collapses
		// to 0 x 0 and its URL is cleared. Waiting on lastKeywords ensures that this screen's
		// search, not the earlier one, was answered.
		station.setTitle("Nobody - Nowhere");
		ImageView other = open().findViewById(R.id.albumcover);
		await(() -> other.getLayoutParams().width == 0 && "nobody nowhere".equals(art.lastKeywords));
		assertEquals(0, other.getLayoutParams().height);
		assertEquals("", app.AlbumCoverImageURL);
	}
}
