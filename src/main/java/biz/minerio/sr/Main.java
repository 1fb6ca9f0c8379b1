/*
 * Builds a tabbed screen with three tabs that all open the radio activity. addTab turns a title,
 * an icon and an activity class into one tab.
 */
package biz.minerio.sr;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.Toast;

public class Main extends TabActivity implements Runnable {
	TabHost tabHost;

	Resources res; // Resource object to get Drawables
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tablayout);
		//The TabHost will have Tabs  
		tabHost = this.getTabHost();
		// res must be set before the addTab calls, which load each tab icon through it.
		res = getResources();
		try {
			addTab("Home", R.drawable.ic_tab_account_profile, SRRadioActivity.class);
			addTab("Playlist", R.drawable.ic_tab_account_profile, SRRadioActivity.class);
			addTab("Alerts", R.drawable.ic_tab_account_profile, SRRadioActivity.class);

		} catch (Exception ex) {
			// A failure while adding tabs shows a short toast instead of ending the activity.
			Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
		}

	}

	//To add a tab:
	public void addTab(String Title, int icon, Class tabClass){
		TabHost.TabSpec spec;

		Intent intent = new Intent().setClass(this, tabClass);
		// The title is both the tab's tag and its visible label.
		spec = tabHost.newTabSpec(Title).setIndicator(Title, res.getDrawable(icon)).setContent(intent);
		tabHost.addTab(spec);
	}


	@Override
	public void run() {

	}
}
