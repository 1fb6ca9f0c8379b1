/*
 * Helpers shared by the tests, plus a manual run. stubs registers the stream link with
 * Robolectric's media player and starts both local servers; open builds the radio screen from
 * Main's current tab; tags walks the tabs. run combines them and polls screen, which renders the
 * station, switch, title, cover size and last toast as text, printing only when that text changes.
 */
package biz.minerio.sr;

import static org.robolectric.Shadows.shadowOf;

import albumart.AlbumArtServer;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import shoutcast.ShoutcastServer;

/**
 * Starts the app under Robolectric, its host here, doing the host's part and no more: the launcher
 * builds Main and the TabHost starts the radio screen of the current tab. Then it runs the main
 * looper for -Dseconds (65) and prints the screen whenever it changes. Not part of the test run:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Starts the stand-ins of stubs/ and gives the stream link to the host's media player. */
	static ShoutcastServer stubs() throws Exception {
		String link = RuntimeEnvironment.getApplication().getString(R.string.app_shoutcast_link);
		// MediaInfo(3600000, 0) gives a one-hour duration and no preparation delay, so the
		// player's prepare completes at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		AlbumArtServer.start();
		URI station = URI.create(link);
		// The station server binds to the stream link's own host and port, so it listens where the
		// link points.
		return ShoutcastServer.start(station.getHost(), station.getPort());
	}

	/** The radio screen that the TabHost starts in Main's current tab. */
	static SRRadioActivity open(Main main) {
		// The current tab spec's content intent is the one the TabHost would start the screen
		// with.
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		return Robolectric.buildActivity(SRRadioActivity.class, intent).setup().get();
	}

	/** The tags of the host's tabs, in order. */
	static List<String> tags(TabHost host) {
		List<String> tags = new ArrayList<>();
		// Loops until the host reports no current tag after stepping past the last tab. It starts
		// from whichever tab is current, so the list is complete only when that is tab 0, and it
		// always leaves tab 0 current.
		for (int i = 0; host.getCurrentTabTag() != null; host.setCurrentTab(++i)) {
			tags.add(host.getCurrentTabTag());
		}
		host.setCurrentTab(0);
		return tags;
	}

	@Test
	public void run() throws Exception {
		stubs();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		SRRadioActivity radio = open(main);
		// Integer.getInteger reads the system property, so -Dseconds=10 gives a 10000 ms run;
		// without the property the run lasts 65000 ms.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 65);
		String tabs = String.join(" | ", tags(main.getTabHost()));
		String shown = "";
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			String screen = "tabs: " + tabs + screen(radio);
			if (!screen.equals(shown)) {
				System.out.println(screen);
				shown = screen;
			}
			// Polls five times a second; a screen prints only when its text differs from the last
			// one printed.
			Thread.sleep(200);
		}
	}

	private static String screen(SRRadioActivity radio) {
		Button button = radio.findViewById(R.id.SwitchButton);
		// The button's icon is known only by its resource id, which maps to stop, play or none.
		int icon = shadowOf(button.getBackground()).getCreatedFromResId();
		TextView playing = radio.findViewById(R.id.NowPlayingText);
		View cover = radio.findViewById(R.id.albumcover);
		return "\nstation: " + ((TextView) radio.findViewById(R.id.StationText)).getText()
				+ "\nbutton: " + (icon == R.drawable.stop ? "stop" : icon == R.drawable.play ? "play" : "none")
				+ "\nnow playing: " + playing.getText() + (playing.getVisibility() == View.VISIBLE ? "" : " (hidden)")
				+ "\ncover: " + cover.getLayoutParams().width + " x " + cover.getLayoutParams().height
				+ "\ntoast: " + ShadowToast.getTextOfLatestToast() + "\n";
	}
}
