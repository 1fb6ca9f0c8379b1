/*
 * Launches Main under Robolectric and checks its TabHost: the tags, read in order by Start.tags,
 * must be Home, Playlist and Alerts. Each tab's indicator must carry its tag as label and an icon,
 * and its content must be an intent that starts SRRadioActivity.
 */
package biz.minerio.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void opensOnThreeTabsEachHostingTheRadioScreen() {
		TabHost host = Robolectric.buildActivity(Main.class).setup().get().getTabHost();
		List<String> tags = Start.tags(host);
		assertEquals(Arrays.asList("Home", "Playlist", "Alerts"), tags);
		for (String tag : tags) {
			ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(host).getSpecByTag(tag));
			assertEquals(tag, spec.getIndicatorLabel());
			assertNotNull(spec.getIndicatorIcon());
			assertEquals(SRRadioActivity.class.getName(), spec.getContentAsIntent().getComponent().getClassName());
		}
		// Building Main alone must not show any toast.
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
