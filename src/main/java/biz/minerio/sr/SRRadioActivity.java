package biz.minerio.sr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class SRRadioActivity extends Activity implements Runnable, OnSeekBarChangeListener {

	private TextView StationText; // The station name
	private Button sButton; // Play and stop button

	public Button facebookButton;
	public Button twitterButton;
	public Button googlePlusButton;
	public Button youtubeButton;
	public Button phoneButton;

	public SRApp radio; // For app globals
	
	private TextView Powered; // Mobile streaming solutions
	private ImageView PoweredLogo; // Company logo

	private ProgressDialog dialog;
	private Thread t;
	boolean stoppedByCall;

	private Handler toastTeller = null; // Used for possible error messages
	private Handler startPlayer = null;
	private Handler changeIcon = null; // Used to switch between stop and play icon
	private Handler changeSongTitle = null; // Used to display the song currently playing

	private AudioManager audio; // VolumeBar
	private SeekBar volumeBar;
	
	Context context;
	
	// Timer for our Shoutcast metadata updater
	private Timer timer = null;
	/**
	 * This runs on the Timer's own thread, so the title reaches the views only through
	 * changeSongTitle. Nothing is fetched while the user has the stream off.
	 */
	private TimerTask task = new TimerTask() {
		public void run() {
			//Set the main text
			if (radio.getUserState()) {
				Shoutcast shout = new Shoutcast(radio);
				// The title is refreshed only when the fetch succeeded and a network is up.
				if (shout.getData() && isOnline()) {
					shout.getAlbumCover();
					changeSongTitle.sendEmptyMessage(0);
				}
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	/** Handle a choice from the options menu */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.exit:
				// Leave the application by killing our own process
		    int pid = android.os.Process.myPid();
		    // The player and the timer live in this process, so both stop with it.
		    android.os.Process.killProcess(pid);
		    
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// Watch the volume buttons and adjust the audio accordingly
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
			// Read the level back rather than counting steps, so the bar stays right when the
			// stream is already at its minimum or maximum. Only the two volume keys are consumed.
			volumeBar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
			handled = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
			volumeBar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
			handled = true;
			break;
		}
		return handled;
	}

	/** Setup the application and the user-screen */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		
		// Declare the application so all variables will stick around
		radio = (SRApp) getApplication();

		// Set up the volume bar
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		volumeBar = (SeekBar) findViewById(R.id.volumeBar);
		// The bar's range is the music stream's own step count, so progress is used as the volume
		// index without scaling.
		volumeBar.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)); 
		volumeBar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC)); 
		volumeBar.setOnSeekBarChangeListener(this);

		/* Implement the onclicklister to open intent to facebook */
		facebookButton = (Button) findViewById(R.id.facebookButton);
		facebookButton.setOnClickListener(new OnClickListener()     
		{
			public void onClick(View v) 
			{
				/* Open the website, overview Facebook Profile */
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getString(R.string.facebook_url)));
				startActivity(i);
			}
		});

		//twitter page
		twitterButton = (Button) findViewById(R.id.twitterButton);
		twitterButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				/* Open the website, overview Twitter Profile */
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getString(R.string.twitter_url)));
				startActivity(i);
			}
		});

		//google page
		googlePlusButton = (Button) findViewById(R.id.googlePlusButton);
		googlePlusButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				/* Open the website, overview Google+ Profile */
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getString(R.string.googlePlus_url)));
				startActivity(i);
			}
		});

		//youtube page
		youtubeButton = (Button) findViewById(R.id.youtubeButton);
		youtubeButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				/* Open the website, overview Youtube Profile */
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getString(R.string.youtube_url)));
				startActivity(i);
			}
		});

		phoneButton = (Button) findViewById(R.id.phoneButton);
		phoneButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				/* Call the phone */
				try
				{
					Intent dial = new Intent();
					dial.setAction(Intent.ACTION_DIAL);
					// DIAL only opens the dialer with the number filled in; the user still places
					// the call. Failures are only logged.
					dial.setData(Uri.parse("tel:"+getString(R.string.phone_no)));
					startActivity(dial);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		// stoppedByCall records whether the latest ringing or off-hook event stopped playback.
		// Going idle restarts the stream only in that case.
		PhoneStateListener phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					if(radio.getState())
					{ // playing
						// A released player cannot be reused, so run() builds a new one when
						// playback resumes.
						radio.mediaPlayer.release();
						radio.setState(false);
						stoppedByCall=true;
					}
					else
						stoppedByCall =false;
					//Incoming call: stop music and remember it was playing
				} else if(state == TelephonyManager.CALL_STATE_IDLE) {
					if (!radio.getState() && stoppedByCall)
					{ // prepare() blocks, so the stream restarts on its own thread, as the button does
						t = new Thread(SRRadioActivity.this);
						t.start();
					}
					//Not in call: Play music
				} else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
					if(radio.getState())
					{ // playing
						radio.mediaPlayer.release();
						radio.setState(false);
						stoppedByCall=true;
					}
					else
						stoppedByCall =false;
					//A call is dialing, active or on hold
				}
				super.onCallStateChanged(state, incomingNumber);
			}
		};

		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if(mgr != null) {
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		// Change the NowPlayingText
		changeSongTitle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Display the song currently playing

				// Show the title when the user wants the stream on, hide when not
				TextView NowPlayingText = (TextView) findViewById(R.id.NowPlayingText);

				if (!radio.getUserState())
				{
					NowPlayingText.setVisibility(View.INVISIBLE);
				}
				else
				{
					NowPlayingText.setText(radio.CurrentSongTitle);
					NowPlayingText.setVisibility(View.VISIBLE);
				}

				// Get the album cover
				try
				{
					// Errors in this block are swallowed, so the title set above stays even if the
					// cover cannot be loaded.
					final ImageView AlbumCover = (ImageView) findViewById(R.id.albumcover);

					// An empty URL collapses the cover to 0 by 0. Otherwise it is a 48 dp square
					// with a 10 dp right margin, e.g. 96 by 96 px and a 20 px margin at density
					// 2.0.
					if (!radio.AlbumCoverImageURL.equals(""))
					{
						int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
						int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());

						int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,height);
						lp.setMargins(0, 0, margin, 0);

						AlbumCover.setLayoutParams(lp);

						// The cover is fetched off the UI thread and shown when it arrives.
						final URL cover = new URL(radio.AlbumCoverImageURL);
						new Thread() {
							public void run() {
								try {
									InputStream in = (InputStream) cover.getContent();
									final Bitmap bitmap = BitmapFactory.decodeStream(in);
									in.close();
									AlbumCover.post(new Runnable() {
										public void run() {
											AlbumCover.setImageBitmap(bitmap);
										}
									});
								} catch (Exception e) {}
							}
						}.start();

						AlbumCover.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {

								String url = radio.AlbumCoverDetailsURL;

								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								startActivity(i);
							}
						});
					}
					else
					{
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,0);
						lp.setMargins(0, 0, 0, 0);

						AlbumCover.setLayoutParams(lp);
					}
				} catch (Exception e) {}
			}
		};
		// Show an error message as a Toast
		toastTeller = new Handler()  
		{ 
			public void handleMessage(Message msg)  
			{   
				// run() always sets obj to a String before sending, so toString() has a value.
				Toast.makeText(getApplicationContext(),msg.obj.toString(),Toast.LENGTH_LONG).show();              
				super.handleMessage(msg); 
			} 
		};
		startPlayer = new Handler()  
		{ 
			@Override
			public void handleMessage(Message msg) {
				radio.mediaPlayer.start();
				super.handleMessage(msg);
			}
		};
		// Changing the icon in the middle (play / stop)
		changeIcon = new Handler()  
		{ 
			@Override
			public void handleMessage(Message msg) {
				if (!radio.getState()) {
					sButton.setBackgroundResource(R.drawable.play);
				}
				else {
					sButton.setBackgroundResource(R.drawable.stop);
				}            
			}
		};
		sButton = (Button) findViewById(R.id.SwitchButton);
		/* Setup the timer for our Shoutcast metadata updater. */
		timer = new Timer();
		// The first run is immediate, then every 30000 ms, that is every 30 seconds.
		timer.scheduleAtFixedRate(task, 0, 30000);
		
		// Hide the Radio station title?
		if (radio.getString(R.string.app_show_title).equals("false"))
		{
			// Only the exact string "false" hides the title; any other value keeps it.
			LinearLayout movableLayout = (LinearLayout) findViewById(R.id.movableLayout);
			movableLayout.setVisibility(View.GONE);
		}
		
		// Display the Company logo and add link to the website
		if (radio.getString(R.string.app_show_copyright).equals("true"))
		{
			// Text
			Powered = (TextView) findViewById(R.id.powered);
			// This is shown only for the exact string "true".
			Powered.setText("Mobile Streaming Solutions");
			Powered.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
			String url = radio.getString(R.string.company_website);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			}
			});

			// Logo
			PoweredLogo = (ImageView) findViewById(R.id.poweredlogo);
			PoweredLogo.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
			String url = radio.getString(R.string.company_website);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			}
			});
		}

		// Hide the now-playing text until a title is received
		TextView NowPlayingText = (TextView) findViewById(R.id.NowPlayingText);
		// With a marquee ellipsize in the layout, selection lets the text scroll without focus.
		NowPlayingText.setSelected(true);
		NowPlayingText.setText("");
		NowPlayingText.setVisibility(View.INVISIBLE);

		// Set the station text
		StationText = (TextView) findViewById(R.id.StationText);
		StationText.setText(getString(R.string.app_name));
		
		// Make both the frame and the station text link to the website
		FrameLayout mainFL = (FrameLayout) findViewById(R.id.mainFrameLayout);
		mainFL.setOnClickListener(new OnClickListener() {
		public void onClick(View arg0) {
		String url = radio.getString(R.string.app_website);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
		}
		});
		StationText.setOnClickListener(new OnClickListener() {
		public void onClick(View arg0) {
		String url = radio.getString(R.string.app_website);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
		}
		});

		// In a fresh process RadioStatus starts false and UserStatus true, so the first launch
		// starts the stream. When the two already agree, only the icon is set.
		if (radio.getState() != radio.getUserState())
		{
			// Bring the media player in line with the user's choice
			// Only show the dialog when we are actually running the media player and NOT when we are just changing the icon
			dialog = ProgressDialog.show(this, "", 
					"Loading ...", true);
			t = new Thread(this);
			t.start();
		}
		else
		{
			// Set the correct icon
			changeIcon.sendEmptyMessage(1);
		}
	}

	public void onClickButton(View v)
	{
		// run() picks play or stop from the player's real state, not from this flag, so the wish
		// is the opposite of that state, read before run() changes it. The flag records the
		// user's wish for the timer task, the title handler and the next onCreate.
		radio.setUserState(!radio.getState());
		// Only show the dialog when we are actually running the media player
		dialog = ProgressDialog.show(this, "", 
				"Loading ...", true);
		t = new Thread(this);
		t.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void run() {
		Message msg = new Message();

		// Not playing: build, prepare and start a new player. Playing: release it. prepare()
		// blocks until the stream answers or fails.
		if (!radio.getState()) {
			radio.mediaPlayer = new MediaPlayer();
			radio.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			try {
				//Play the stream
				radio.mediaPlayer.setDataSource(getString(R.string.app_shoutcast_link));
				radio.mediaPlayer.prepare();
				startPlayer.sendEmptyMessage(1);
				radio.mediaPlayer.start();
				radio.setState(true);
				changeSongTitle.sendEmptyMessage(0);
			} catch (Exception e) {
				// Something went wrong
				radio.mediaPlayer.release();
				if (!isOnline()) {
					msg.obj = "No internet acces!";
				} else if (e.getMessage() != null && e.getMessage().contains("Prepare failed.: status=0x1")) {
					// Chosen only when the exception message contains that exact text.
					msg.obj = "Stream offline!";
				} else {
					// String concatenation turns a missing message or cause into the text "null".
					msg.obj = e.getMessage() + e.getCause();
				}
				toastTeller.sendMessage(msg);
			}

		} else if (radio.getState()) {
			radio.mediaPlayer.release();
			radio.setState(false);
			changeSongTitle.sendEmptyMessage(0);
		}
		changeIcon.sendEmptyMessage(1);
		// Dismiss the dialog, if this screen opened one
		if (dialog != null)
			dialog.cancel();
	}

	@Override
	public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
		// This also fires for setProgress from onKeyDown, which just writes back the level read
		// there.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBar.getProgress(), 0);
	}
	@Override
	public void onStartTrackingTouch(SeekBar arg0) {}
	@Override
	public void onStopTrackingTouch(SeekBar arg0) {}

	// Check for an internet connection
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A connection still being set up counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}            
		return false;
	}
}
