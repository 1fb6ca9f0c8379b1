package biz.minerio.sr;

import android.app.Application;
import android.media.MediaPlayer;

public class SRApp extends Application {
	/** public as it is a shared resource amongst the Activities of the application. */
	public MediaPlayer mediaPlayer;

	/** Radio station might be playing or not. */
	private boolean RadioStatus = false;
	/**
	 * RadioStatus is what the player is doing, UserStatus what the user asked for. UserStatus
	 * starts true, so a new process plays on launch.
	 */
	private boolean UserStatus = true;

	public String SHOUTcastDomain;
	public String SHOUTcastPort;
	public int SHOUTcastVersion = 0;
	
	public String CurrentSongTitle = "";
	
	public String AlbumCoverImageURL;
	public String AlbumCoverDetailsURL;
	
	public void setState(boolean State) {
		this.RadioStatus = State;
	}
	
	public void setUserState(boolean State) {
		this.UserStatus = State;
	}
	
	public boolean getState() {
		return this.RadioStatus;
	}
	
	public boolean getUserState() {
		return this.UserStatus;
	}
}
