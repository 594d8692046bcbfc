/*
 * Main playback screen that binds to PlayerService, forwards button and slider input to it, and
 * redraws titles, sliders and time labels from the service's Listener callbacks. Album choice and
 * settings come back through onActivityResult, which stores a WakeupCause. handleWakeupCause
 * applies that cause to the player at once if the service is bound, or later from onConnected if
 * it is not. mCurrentAlbum and mCurrentTrack must match what the player reports, because
 * updateTextView and onTrackChanged index the album's track array with them.
 */
package com.fenridex.audioBookPlayer2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Registered as the service's listener in onServiceConnected, so state changes are pushed here
 * rather than polled.
 */
public class AudioBookPlayer extends Activity implements PlayerService.Listener {
	private ImageButton mPrevButton, mNextButton, mSkipFwdButton, mSkipRwdButton, mPlayButton;
	private TextView mBookTitle, mTrackTitle, mTimeInfo, mTrackInfo;
	private SeekBar mTrackSeekBar, mTimeSeekBar;
	private ServiceConnection mServiceConnection;
	private PlayerService mPlayer;
	/**
	 * Set either from the selector result, before the player knows the album, or from the player
	 * itself. A null value makes handleWakeupCause open the selector.
	 */
	private AudioBookDB.Album mCurrentAlbum;
	/**
	 * Zero-based index into the album's tracks, changed only by onTrackChanged.
	 */
	private int mCurrentTrack;
	/**
	 * Mirrors the last onStateChanged value and decides whether the play button pauses or plays,
	 * and whether a slider drag resumes playback.
	 */
	private boolean mIsPlaying;
	private AlertDialog mAlertDialog;
	private ProgressDialog mWaitDialog;
	private boolean mLockOrientation = false;
	/**
	 * Pending action for the player. STARTUP matches neither branch in handleWakeupCause, so the
	 * first connection only reads the player's current album.
	 */
	private WakeupCause mWakeupCause = WakeupCause.STARTUP;
	
	private enum WakeupCause {
		NONE,
		STARTUP,
		SETTINGS,
		SETALBUM
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	T.d("ABP onCreate()");
        super.onCreate(savedInstanceState);
        
        //***** Load SharedPreferences *****
    	loadPreferences();
    	
    	//***** Connect to player service *****
        mServiceConnection = new ServiceConnection() {
    		@Override
    		public void onServiceConnected(ComponentName name, IBinder service) {
    			T.d("ABP Service connected");
    			// The cast to LocalBinder only works because the service runs in this process and
    			// hands back its own instance.
    			mPlayer = ((PlayerService.LocalBinder) service).getService();
    			mPlayer.setListener(AudioBookPlayer.this);    			
    			mWaitDialog.dismiss();
    			// Applies any wakeup cause that onActivityResult queued while mPlayer was still
    			// null.
    			onConnected();
    		}
    		@Override
    		public void onServiceDisconnected(ComponentName name) {
    			T.d("ABP Service disconnected, this should not happen");
    			Toast.makeText(AudioBookPlayer.this, "Service disconnected... this is fatal", Toast.LENGTH_LONG).show();
    			// With mPlayer null, onActivityResult stops calling handleWakeupCause directly.
    			mPlayer = null; //TODO: What to do? Try to reconnect? Crash? 
    		}
    	   };
    	// Binding is asynchronous, so this dialog stays up until onServiceConnected dismisses it
    	// and the first player calls can run.
    	mWaitDialog = ProgressDialog.show(AudioBookPlayer.this, "", "Connecting to service...", true);
        bindService(new Intent(this, PlayerService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        //***** Set up GUI *****
        setContentView(R.layout.main);
        mBookTitle = (TextView)findViewById(R.id.BookTitle);
        mTrackTitle = (TextView)findViewById(R.id.TrackTitle);
        mTrackSeekBar = (SeekBar)findViewById(R.id.TrackSeekBar);
        mTimeSeekBar = (SeekBar)findViewById(R.id.TimeSeekBar);
        mTimeInfo = (TextView)findViewById(R.id.TimeLabel);
        mTrackInfo = (TextView)findViewById(R.id.TrackLabel);
        mPrevButton = (ImageButton)findViewById(R.id.PrevButton);
        mNextButton = (ImageButton)findViewById(R.id.NextButton);
        mSkipFwdButton = (ImageButton)findViewById(R.id.SkipFwd);
        mPlayButton = (ImageButton)findViewById(R.id.PlayButton);
        mSkipRwdButton = (ImageButton)findViewById(R.id.SkipRwd);
        
        mTrackSeekBar.setProgress(0);
        mTimeSeekBar.setProgress(0);
        
        mAlertDialog = new AlertDialog.Builder(this)
    		.setTitle("Audio Book Player")
    		.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					T.d("ABP AlertDialog canceled by click");
					// One dialog is reused for every alert through onAlert. Its OK button also
					// tells the player to cancel its timeout.
					mPlayer.cancelTimeout();
				}
			})
			.create();

        mSkipRwdButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				T.d("ABP SkipRwdBtn");
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				mPlayer.skipRwd();
			}
		});

        // Returning true consumes the long press, so the short skip handler does not also fire.
        mSkipRwdButton.setOnLongClickListener(new Button.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				T.d("ABP SkipRwdLongBtn");
				mPlayer.skipRwdLong();
				return true;
			}
		});

        mSkipFwdButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v)	{
				T.d("ABP SkipFwdBtn");
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				mPlayer.skipFwd();
			}
		});

        mSkipFwdButton.setOnLongClickListener(new Button.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				T.d("ABP SkipFwdLongBtn");
				mPlayer.skipFwdLong();
				return true;
			}
		});

        mPlayButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v)	{
				T.d("ABP PlayBtn");
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// The icon and the next action both follow mIsPlaying, which changes only when the
				// service reports a state change, not when the button is pressed.
				if (mIsPlaying) {
					T.d("...then pause");
					mPlayer.pause();					
				} else {
					T.d("...then play");
					mPlayer.play();
				}
			}
		});

        mPrevButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v)	{
				T.d("ABP Prev");
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				mPlayer.playPrev();
			}
		});

        mNextButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v)	{
				T.d("ABP Next");
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				mPlayer.playNext();
			}
		});

        // Progress is a position within the current track, formatted as seconds by updateTextView.
        // Its maximum is set in onTrackChanged.
        mTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	private boolean mWasPlaying;
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are sent to the player, so setProgress calls from
				// onPositionChanged do not echo a seek back.
				if (fromUser) { 
					mPlayer.seekTo(progress); 
					updateTextView(progress);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				T.d("ABP TimeSeek start tracking isPlaying="+mIsPlaying);
				// The drag pauses playback and remembers the prior state. On release the final
				// position is sent again and play resumes only if the book was playing, so a
				// paused book stays paused.
				mWasPlaying = mIsPlaying;
				mPlayer.pause();
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				T.d("ABP TimeSeek stop tracking seekTo="+seekBar.getProgress());
				if (mWasPlaying) {
					T.d("ABP was playing, continue");
					mPlayer.seekTo(seekBar.getProgress());
					mPlayer.play();
				}
			}
		});

        // Progress is the zero-based track index, with its maximum set to tracks-1 in
        // onAlbumChanged. Each step of a drag calls setTrack.
        mTrackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	private boolean mWasPlaying;
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					mPlayer.setTrack(progress);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				T.d("ABP TimeSeek start tracking isPlaying="+mIsPlaying);
				mWasPlaying = mIsPlaying;
				mPlayer.pause();
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				T.d("ABP TimeSeek stop tracking seekTo="+seekBar.getProgress());
				if (mWasPlaying) {
					mPlayer.setTrack(seekBar.getProgress());
					mPlayer.play();
				}
			}
		});
    }
    
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent( event );
    } 
    
    /**
     * Conf.init runs first so Conf.orientation is populated. Any value other than the three
     * matched leaves the requested orientation unchanged.
     */
    private void loadPreferences() {
    	Conf.init(this, true);
    	if (Conf.orientation.equals("auto"))
    	{
    		T.d("ABP Sensor controls orientation");
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	}
    	else if (Conf.orientation.equals("portrait"))
    	{
    		T.d("ABP Orientation locked to portrait");
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
    	else if (Conf.orientation.equals("landscape"))
    	{
    		T.d("ABP Orientation locked to landscape");
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}    	
    }   
    
    @Override
    protected void onDestroy() {
    	T.d("ABP onDestroy()");
    	// Pairs with bindService in onCreate. The dialogs are dismissed so they do not outlive the
    	// activity's window.
    	unbindService(mServiceConnection);
    	mAlertDialog.dismiss();
    	mWaitDialog.dismiss();
    	super.onDestroy();
    }

    @Override
    protected final void onResume() {
    	T.d("ABP onResume()");
    	super.onResume();
    	
    	//Init ads
    	AdUtil.init(this);
    	
    	//Disable seekbars if appropriate
    	if (Conf.disableTrackSlider)
    		mTrackSeekBar.setEnabled(false);
    	if (Conf.disableTimeSlider)
    		mTimeSeekBar.setEnabled(false);
    	
    	//Lock orientation if appropriate
    	if (mLockOrientation) lockOrientation();
    }
    
    @Override
    protected void onPause() {
    	T.d("ABP onPause()");
    	super.onPause();
    	
    	//Unlock orientation if appropriate
    	if (mLockOrientation) unlockOrientation();
    }    
    
    /**
     * After a new album is picked, SETALBUM pushes it to the player and resets to NONE, so a
     * repeat call does not set it again. The album is then re-read from the player, and if there
     * is none the selector opens with request code 2.
     */
    private void handleWakeupCause() {
    	T.d("ABP handleWakeupCause() with cause "+mWakeupCause);
    	if (mWakeupCause == WakeupCause.SETALBUM) {
    		mPlayer.setAlbum(mCurrentAlbum); 
    		mWakeupCause = WakeupCause.NONE;
    	} else if (mWakeupCause == WakeupCause.SETTINGS) {
    		mPlayer.loadPreferences();
    		mWakeupCause = WakeupCause.NONE;    		
    	}
    	
		mCurrentAlbum = mPlayer.getCurrentAlbum();
		if (mCurrentAlbum == null) {
			T.d("ABP No album selected, launch selector view");
			Intent i = new Intent(AudioBookPlayer.this, AudioBookSelectorView.class);
			super.startActivityForResult(i, 2);
    	}
    }
    
    private void onConnected() {
    	T.d("ABP onConnected()");
    	handleWakeupCause(); //Attempt to set album since we have not managed to do this on wakeup    	
    }
    
    /**
     * The position and track duration are split into hours, minutes and seconds. For example, 3725
     * becomes 1:02:05. The track index is shown 1-based, so index 0 of 12 tracks reads "Track 1 of
     * 12".
     */
    private void updateTextView(int currentPosition) {
    	int tdur = mCurrentAlbum.getTracks()[mCurrentTrack].duration;
    	mTimeInfo.setText(String.format("Time: %d:%02d:%02d of %d:%02d:%02d", 
    			currentPosition / 3600, (currentPosition%3600) / 60, currentPosition % 60,
    			tdur / 3600, (tdur%3600)/60, tdur % 60));
    	mTrackInfo.setText(String.format("Track %d of %d", 
    			mCurrentTrack+1, mCurrentAlbum.getTracks().length));
    }
    
    /**
     * Pins the screen to its current orientation. Any other configuration value leaves it as it
     * is.
     */
    private void lockOrientation() {
    	int orientation = getResources().getConfiguration().orientation;
    	switch (orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			T.d("ABP Lock orientation to landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			T.d("ABP Lock orientation to portrait");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		}
    }
    
    private void unlockOrientation() {
    	T.d("ABP Unlock orientation");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		T.d("ABP onCreateOptionsMenu()");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audiobookplayermenu, menu);
		
		MenuItem mi = menu.findItem(R.id.lockMenu);
		// The lock icon and control states are restored from the saved trackLock each time the
		// menu is built.
		setTrackLock(Conf.trackLock, mi);
		
		return true;
	}    
	
	/**
	 * Locking disables Next, Prev and both sliders while the skip and play buttons stay usable.
	 * The sliders also stay off while their Conf disable flag is set, so unlocking never
	 * re-enables a slider the settings turned off.
	 */
	private void setTrackLock(boolean isLocked, MenuItem item) {
		T.d("ABP setTrackLock() isLocked="+isLocked);
		if (item != null) {
			if (isLocked) {
				item.setIcon(R.drawable.ic_action_padlock_locked);
			}
			else {
				item.setIcon(R.drawable.ic_action_padlock_unlocked);
			}
		}

		//Be intelligent on which buttons to disable and have enabled
		mTrackSeekBar.setEnabled(!isLocked && !Conf.disableTrackSlider);
		mTimeSeekBar.setEnabled(!isLocked && !Conf.disableTimeSlider);
		mNextButton.setEnabled(!isLocked);
		mPrevButton.setEnabled(!isLocked);
	}
	
	/**
	 * Burst counter for the lock toggle. The timestamp marks the start of a 2000 ms window and is
	 * reset only when that window has passed or the crash is scheduled.
	 */
	long mLockTimeStamp = 0;
	int  mLockCount = 0;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		T.d("ABP onOptionsItemSelected() with id "+id);
		
		if (id==R.id.lockMenu) {
			T.d("ABP Toggle lock menu selected, isLocked="+Conf.trackLock);
			// The new value is committed to Conf, so it persists and is read back in
			// onCreateOptionsMenu.
			boolean isLocked = !Conf.trackLock;
			Conf.trackLock = isLocked;
			Conf.commit(this);
			setTrackLock(isLocked, item);
			//Toggling the lock more than five times in quick succession crashes the app on purpose
			if (System.currentTimeMillis()-mLockTimeStamp < 2000) {
				mLockCount++;
				if (mLockCount > 5) {
					T.toast(this, "Voluntarily crashing in five seconds");
					final String crashText = null;
					new Handler().postDelayed(new Runnable() {
						public void run() {
							crashText.contains("crash");
						}
					}, 5000);
					mLockCount = 0;
					mLockTimeStamp = System.currentTimeMillis();
				}
			} else {
				mLockTimeStamp = System.currentTimeMillis();
				mLockCount = 0;
			}
			return false;
		} else if (id==R.id.selectAlbum) {
			T.d("ABP Selected select album in menu");
			Intent intent = new Intent(this, AudioBookSelectorView.class);
			// Request codes are 1 for settings, 2 for the selector, 3 for about and 4 for donate.
			// Only 1 and 2 are handled in onActivityResult.
			super.startActivityForResult(intent, 2);
		} else if (id==R.id.settings) {			
			T.d("ABP Selected settings in menu");
			Intent intent = new Intent(this, EditSettings.class);
			super.startActivityForResult(intent, 1);
		} else if (id==R.id.about) {
			T.d("ABP Selected about in menu");
			Intent intent = new Intent(this, AboutActivity.class);
			super.startActivityForResult(intent, 3);
		} else if (id==R.id.donate) {
			T.d("ABP Selected select album in menu");
			try {
				// The class is looked up by name. If it cannot be found, the exception is caught
				// and no screen opens.
				Intent intent = new Intent(this, Class.forName("com.fenridex.audioBookPlayer2.DonateActivity"));
				super.startActivityForResult(intent, 4);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} else
			return false;
		
		return true;
	}
	
	/**
	 * The result code is not inspected. The selector signals a choice by returning a non-null
	 * intent carrying ALBUM_ID.
	 */
	public void onActivityResult (int req, int res, Intent intent) {
		T.d("ABP onActivityResult req="+req+" res="+res);
		switch (req) 
		{
		case 1:
			mWakeupCause = WakeupCause.SETTINGS;
			loadPreferences(); //Apply new settings
			break;
		case 2: 
		{
			T.d("ABP Woke up from audiobookselect view");
			// A null intent means the selector closed without a choice. With no album from before
			// there is nothing to play, so the activity finishes.
			if (intent==null) { //Nothing selected
				T.d("ABP No intent (nothing selected)");
				if (mCurrentAlbum == null) {
					T.d("ABP And we have no album since before, so exit");
					finish();
					return;
				}
			} else {
				int newId = intent.getIntExtra("ALBUM_ID", -1);
				T.d("ABP Got album id "+newId);
				if (newId != -1) {
					// Picking the album already loaded leaves the wakeup cause unchanged, so the
					// player is not given the same album again.
					if ((mCurrentAlbum == null) || (newId != mCurrentAlbum.getId())) {
						mWakeupCause = WakeupCause.SETALBUM;
						mCurrentAlbum = AudioBookDB.getAlbumFromId(this, newId);
					}
				}
			}
		}
			break;
		}
		
		// mPlayer is non-null only after onServiceConnected, so the queued cause either runs now
		// or waits for onConnected.
		if (mPlayer != null) //We have allready passed onConnected()
			handleWakeupCause();
		//else mWakeupCause stays until onConnected() 
	}
	
	@Override
	public void onAlert(String alert) {
		T.d("ABP onAlert(): "+alert);
		// A null alert hides the shared dialog instead of showing it.
		if (alert != null) {
			mAlertDialog.setMessage(alert);
			mAlertDialog.show();
		} else {
			mAlertDialog.hide();
		}
	}
	
	@Override
	public void onStateChanged(boolean playing) {
		T.d("ABP onStateChanged(), playing="+playing);
		mIsPlaying = playing;
		if (playing)
			mPlayButton.setImageResource(R.drawable.ic_pause);
		else
			mPlayButton.setImageResource(R.drawable.ic_play);
	}
	
	@Override
	public void onAlbumChanged(AudioBookDB.Album album) {
		T.d("ABP onAlbumChaged() album="+album.getAlbum());
		int tracks = album.getTracks().length;
		mCurrentAlbum = album;
		
		//Set book title
		mBookTitle.setText(album.getAlbum());
		
    	//Set max for track seek bar and increment
    	mTrackSeekBar.setMax(tracks-1);
    	mTrackSeekBar.setKeyProgressIncrement(1);
	}
	
	@Override
	public void onTrackChanged(int trackNo) {
		// trackNo indexes mCurrentAlbum, so onAlbumChanged must have delivered the matching album
		// first.
		String trackName = mCurrentAlbum.getTracks()[trackNo].name;
		int tdur = mCurrentAlbum.getTracks()[trackNo].duration;
		T.d("ABP onTrackChanged() name = "+trackName+" no="+trackNo+" duration="+tdur);
		
		//Set track title
		mTrackTitle.setText(trackName); 
		
		//Indicate current track in seek bar
		mTrackSeekBar.setProgress(trackNo);
		
    	//Set max for time seek bar and increment 
		mTimeSeekBar.setMax(tdur - 1);
		mTimeSeekBar.setKeyProgressIncrement(5);
		
		// Stored after the sliders are updated, because updateTextView reads it on the next
		// position change.
		mCurrentTrack = trackNo;
	}
	
	@Override
	public void onPositionChanged(int pos) {
		T.d("ABP onPositionChanged() pos=" + pos);
		// Programmatic setProgress arrives with fromUser false, so no seek goes back to the
		// player.
		mTimeSeekBar.setProgress(pos);
    	updateTextView(pos);
	}
}
