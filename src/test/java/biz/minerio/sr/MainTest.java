package biz.minerio.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;
import java.util.Arrays;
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
		ShadowTabHost tabs = shadowOf(host);
		assertEquals(Arrays.asList("Home", "Playlist", "Alerts"), Start.tags(host));
		for (String tag : Start.tags(host)) {
			assertEquals(tag, shadowOf(tabs.getSpecByTag(tag)).getIndicatorLabel());
			assertNotNull(shadowOf(tabs.getSpecByTag(tag)).getIndicatorIcon());
			assertEquals(SRRadioActivity.class.getName(),
					shadowOf(tabs.getSpecByTag(tag)).getContentAsIntent().getComponent().getClassName());
		}
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
