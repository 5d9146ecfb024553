/*
 * Runs the browse-and-play screen: a list that steps through three folder levels into a file list,
 * a footer of playback controls, and a system notification with previous, play/pause and next
 * buttons. Control passes from list clicks and the context menu into a bound MusicService, which
 * does the playback. Status comes back through broadcasts that update the play icon, a loading
 * dialog and a progress bar refreshed every 100 ms. The list reuses one SimpleCursorAdapter and
 * swaps its cursor and columns. The int level, plus the isPlaylist flag, decides what a click or
 * Back does. The service must be bound before any control is used.
 */
package com.velteza.osho;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;

public class Player extends Activity implements SeekBar.OnSeekBarChangeListener { 

	/**
	 * Static, so it can be read through isPlayerActive() without a Player instance; onCreate sets
	 * it true.
	 */
	static boolean isPlayerActive = false;
	private ImageButton Play, Forward, Backward, Next, Previous, Playlist, shareButton, rateButton, homeButton;
	private TextView CurrentDurationLabel, TotalDurationLabel, TitleLabel, playingTitle;
	private SeekBar ProgressBar;

	/**
	 * Browsing depth: 0 top folders, 1 second-level folders, 2 third-level folders, 3 file list, 4
	 * a file chosen from that list; clicks raise it and Back lowers it.
	 */
	int level = 0; 
	/**
	 * The folder picked at each depth, kept so deeper queries and Back can rebuild a list from the
	 * names above it.
	 */
	String folder1_name = "", folder2_name = "", folder3_name = "";
	/**
	 * The file last picked at level 4; the Play, Add and Download menu actions read these two
	 * values.
	 */
	String file_name = "", file_url = "";
	DataOpenHelper helper_ob;
	DataAdapter adapter_ob;
	SimpleCursorAdapter cursorAdapter;
	Cursor cursor;
	ListView nameList; 

	private Utilities utils;
	private SongsManager songManager;
	MusicService mService;
	/**
	 * Set only in onServiceConnected; it guards against taking the binder twice and decides
	 * whether onDestroy unbinds.
	 */
	boolean mBound = false;
	/**
	 * Written by the SERVICE_IS_PREPARING broadcast; while true, the progress task stops
	 * rescheduling itself.
	 */
	boolean service_preparing = false;
	private boolean service_isPlaying = false;
	private Handler mHandler = new Handler();
	private BroadcastReceiver mBroadcastReceiver;
	private ProgressDialog pd;
	private int currentSongIndex = 0;
	private TextView titleView = null;
	private static final String PREVIOUS_ACTION = "PREVIOUS";
	private static final String NEXT_ACTION = "NEXT";
	private static final String PLAY_ACTION = "PLAY";
	private static final String PAUSE_ACTION = "PAUSE";
	private static final String DOWNLOAD_ACTION = "DOWNLOAD";
	private static final String SERVICE_IS_PLAYING = "SERVICE_IS_PLAYING";
	private static final String SERVICE_IS_PREPARING = "SERVICE_IS_PREPARING";
	private static final String PROGRESS_DIALOGUE = "PROGRESS_DIALOGUE";

	/**
	 * True when a folder row was long-pressed, so onCreateContextMenu adds no items for that
	 * press.
	 */
	private boolean isLong = false;
	/**
	 * True while the list shows the service playlist instead of the folder tree; clicks then play
	 * a track rather than descend.
	 */
	private boolean isPlaylist = false;

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// We've bound to MusicService, cast the IBinder and get the MusicService instance
			if(!mBound){
				// mService is assigned only here, and the control listeners call it directly, so
				// it must have run before any button is used; initialize() is called once, right
				// after binding.
				MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
				mService = binder.getService();
				mBound = true;
				mService.initialize();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; mService keeps its old reference.
			mBound = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);

		isPlayerActive = true;
		// Set up the folder list and the player controls
		setUpListAndControls();

		// Broadcast Receiver to receive the action from Notification
		setUpNotificationAndReceiver();
	}
	
	
	


	static boolean isPlayerActive(){
		return isPlayerActive;
	}

	public void setUpListAndControls(){

		nameList = (ListView) findViewById(R.id.listView);
		titleView = (TextView) findViewById(R.id.songTitle);
		adapter_ob = new DataAdapter(this);
		adapter_ob.insertRowsProd();

		String[] from = new String[] { helper_ob.FOLDER1 };
		int[] to = new int[] {R.id.folder_file_name};

		cursor = adapter_ob.queryFolder1();
		// The list starts at the top folders, using the FOLDER1 column for each row's text; later
		// clicks swap the cursor and columns on this same adapter.
		cursorAdapter = new SimpleCursorAdapter(this, R.layout.row, cursor, from, to, CursorAdapter.FLAG_AUTO_REQUERY);
		nameList.setAdapter(cursorAdapter);  
		// Registering the list makes a long press open a context menu; the item click at level 4
		// opens the same menu through showContextMenu.
		registerForContextMenu(nameList);  

		// Long click
		nameList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Long presses above the file-choice level set isLong, so the menu for that press
				// stays empty; at level 4 the flag is left as the last click set it.
				if(level != 4){
					isLong = true;
				}
				// Returning false leaves the long press unconsumed, so the context-menu path still
				// runs and onCreateContextMenu checks isLong.
				return false;
			}
		});

		nameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In playlist mode the row position is the playlist index, because activePlaylist
				// adds rows in service order.
				if(isPlaylist){
					// start the service
					Handler h = new Handler(){
					  public void handleMessage(Message msg)
					  {
					     // The check reports back through this handler: a what of 1 means
					     // reachable, and any other value shows the no-connection message and
					     // alert.
					     if (msg.what == 1)
					     {
					        // success 
					    	  if(mBound){
					    	  }
					     }
					     else
					     {
					        // failed
					    	  playingTitle.setText("Internet not available!");
								if (pd != null) pd.dismiss();
					    	  AlertDialog.Builder adb = new AlertDialog.Builder(Player.this);
								adb.setTitle("Internet not available!");
								adb.setMessage("Please connect to play...");
								adb.setPositiveButton("OK", null);
								adb.show();
					     }

					  }
					};
					utils.isNetworkAvailable2(h, 2000);
					
					// Playback is requested right after the check is started; the handler only
					// reacts to its outcome.
					mService.playSong(position);
				}else{
					isLong = false;
					// Depth rises by one, capped at 4, before the row is read; a click at level 4
					// leaves it at 4 and picks another file.
					if(level == 0){
						level = 1;
					}else if(level == 1){
						level = 2;
					}else if(level == 2){
						level = 3;
					}else if(level == 3){
						level = 4;
					}

					// The clicked row still belongs to the list of the previous depth, so each
					// branch below reads that list's column.
					Cursor cursorItem = (Cursor) parent.getItemAtPosition(position);

					// For example, a click at level 0 makes level 1, reads FOLDER1 from the row
					// and loads the second-level folders inside it.
					if(level == 1){
						folder1_name = cursorItem.getString(cursorItem.getColumnIndex(DataOpenHelper.FOLDER1));
						cursor = adapter_ob.queryFolder2(folder1_name);
						cursorAdapter.changeCursorAndColumns(cursor, new String[] { helper_ob.FOLDER2 }, to);
						cursorAdapter.notifyDataSetChanged();
						titleView.setText(folder1_name);
					}else if(level == 2){
						folder2_name = cursorItem.getString(cursorItem.getColumnIndex(DataOpenHelper.FOLDER2));
						cursor = adapter_ob.queryFolder3(folder1_name, folder2_name);
						cursorAdapter.changeCursorAndColumns(cursor, new String[] { helper_ob.FOLDER3 }, to);
						cursorAdapter.notifyDataSetChanged();
						titleView.setText(folder2_name);
					}else if(level == 3){
						folder3_name = cursorItem.getString(cursorItem.getColumnIndex(DataOpenHelper.FOLDER3));
						cursor = adapter_ob.queryFiles(folder1_name, folder2_name, folder3_name);
						cursorAdapter.changeCursorAndColumns(cursor, new String[] { helper_ob.FILE_NAME, helper_ob.FILE_URL }, to);
						cursorAdapter.notifyDataSetChanged();
						titleView.setText(folder3_name);
					}else if(level == 4){   
						// At level 4 the list still shows files, so the row gives the name and URL
						// that the menu actions will use.
						file_name = cursorItem.getString(cursorItem.getColumnIndex(DataOpenHelper.FILE_NAME));
						file_url = cursorItem.getString(cursorItem.getColumnIndex(DataOpenHelper.FILE_URL));
						// Opens the Play, Add, Add All and Download menu; onContextItemSelected
						// acts only while level is 4.
						view.showContextMenu();
					}
				}

			}
		});

		// Buttons
		Play = (ImageButton) findViewById(R.id.btnPlay);
		Forward = (ImageButton)findViewById(R.id.btnForward);
		Backward = (ImageButton)findViewById(R.id.btnBackward);
		Next = (ImageButton)findViewById(R.id.btnNext);
		Previous = (ImageButton)findViewById(R.id.btnPrevious);
		Playlist = (ImageButton)findViewById(R.id.playerButton);
		shareButton = (ImageButton)findViewById(R.id.shareButton);
		rateButton = (ImageButton)findViewById(R.id.rateButton);
		homeButton = (ImageButton)findViewById(R.id.homeButton);

		// Progress bar 
		ProgressBar = (SeekBar)findViewById(R.id.songProgressBar);

		// Textviews
		TitleLabel = (TextView) findViewById(R.id.songTitle);
		playingTitle = (TextView) findViewById(R.id.playingTitle);
		CurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
		TotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);




		// Mediaplayer
		songManager = new SongsManager();

		utils = new Utilities();

		// Listeners
		ProgressBar.setOnSeekBarChangeListener(this); // Important


		// Click event for play button
		Play.setOnClickListener(new View.OnClickListener() {

			// Each control forwards straight to the bound service; playback state and the icon
			// change come back through the SERVICE_IS_PLAYING broadcast.
			@Override
			public void onClick(View v) {
				// check for already playing

				mService.playOrPause();


			}
		});

		// Click event for Forward button
		Forward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mService.forwardSong();

			}
		});

		// Click event for Backward button
		Backward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mService.backwardSong();

			}
		});

		// Click event for Next button
		Next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				mService.nextSong();

			}
		});

		// Click event for Previous button
		Previous.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mService.previousSong();

			}
		});

		// Click event for Playlist button, Displays Playlist
		Playlist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// isPlaylist is false at start
				if (!isPlaylist)
				{
					// The same button toggles between the playlist and the folder tree; its icon
					// shows where the next press leads.
					Playlist.setImageResource(R.drawable.ic_home);
					activePlaylist();
				} else
				{
					Playlist.setImageResource(R.drawable.ic_playlist);
					// onBackPressed leaves playlist mode and rebuilds the folder list that was
					// showing before.
					onBackPressed();					
				}

			}
		});

		// Click event for Home button, Displays the Folders
		homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// isPlaylist is false at start
				if (isPlaylist)
				{
					// Home always returns to the top folders, and leaves playlist mode first if it
					// is active.
					Playlist.setImageResource(R.drawable.ic_playlist);
					isPlaylist = false;
					hidePlayer();
				}

				String[] from = new String[] { helper_ob.FOLDER1 };
				int[] to = new int[] {R.id.folder_file_name};

				cursor = adapter_ob.queryFolder1();
				cursorAdapter.changeCursorAndColumns(cursor, from, to);
				cursorAdapter.notifyDataSetChanged();
				titleView.setText(R.string.Title);
				
				// Reset after the list is swapped, so the next click starts again from level 0 to
				// 1.
				level = 0;

			}
		});

		// click event for playing title when player is active
		playingTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// isPlaylist is false at start
				if (!isPlaylist)
				{
					Playlist.setImageResource(R.drawable.ic_home);
					activePlaylist();
				} else
				{
					Playlist.setImageResource(R.drawable.ic_playlist);
					onBackPressed();					
				}

			}
		});

		// Click event for Share button
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String shareBody = "Listen/Download all Hindi/English Discourses of Osho @ https://share.example/app Mobile App. Thanks!";
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Osho Discourses");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, "Share via"));


			}
		});

		// Click event for Rate button
		rateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Tries the store app's market URI first.
				Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					// Without an app that can handle the market URI, the same package page is
					// opened in a browser.
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
				}

			}
		});

	}

	private void setUpNotificationAndReceiver() {

		// The notification is built before the receiver is registered; its buttons send the
		// PREVIOUS, PLAY and NEXT broadcasts handled below.
		CreateNotification();
		
		// Banner AD
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		// One receiver handles both the notification buttons and the status broadcasts, choosing
		// the branch by the intent's action.
		mBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (PLAY_ACTION.equals(action)) {
					// check for already playing
					mService.playOrPause();

				}
				else if (NEXT_ACTION.equals(action)) {
					utils.toastMaker(context, "Next...");
					mService.nextSong();
				}else if (PREVIOUS_ACTION.equals(action)) {
					utils.toastMaker(context, "Previous...");
					mService.previousSong();
				}else if (DOWNLOAD_ACTION.equals(action)) {
					Bundle extras = intent.getExtras();
					if(extras != null){
						@SuppressWarnings("unused")
						String filepath = extras.getString("filepath");
						int result = extras.getInt("result");
						// Only failures are reported; a successful download shows nothing.
						if(result != Activity.RESULT_OK){

							utils.toastMaker(context, "Download failed!");
						}
					}
				}else if (SERVICE_IS_PREPARING.equals(action)) {
					Bundle extras = intent.getExtras();
					if(extras != null){
						String message = extras.getString("PROGRESS_MESSAGE");
						String title = extras.getString("PROGRESS_TITLE");
						service_preparing = extras.getBoolean("IS_PREPARING");
						// This local name hides the field, so the text view is reached through
						// Player.this.playingTitle.
						String playingTitle = extras.getString("PLAYING_TITLE");

						// display playing songs title
						Player.this.playingTitle.setText(playingTitle);
						
						// A cancelable loading dialog stays up while the service prepares; the
						// next broadcast with IS_PREPARING false dismisses it.
						if(service_preparing){
							pd = ProgressDialog.show(Player.this, "Loading", message, true);
							pd.setCancelable(true);  
						}else{
							if (pd != null) pd.dismiss();
							Player.this.Play.setImageResource(R.drawable.ic_pause);
							// Preparation finished: the bar restarts at 0 with a maximum of 100,
							// and updateProgressBar starts the 100 ms refresh.
							ProgressBar.setProgress(0);
							ProgressBar.setMax(100);
							updateProgressBar();   
						}

					}
				}else if (SERVICE_IS_PLAYING.equals(action)) {
					Bundle extras = intent.getExtras();
					if(extras != null){
						// The icon shows the action a press would take: play while paused, pause
						// while playing.
						service_isPlaying = extras.getBoolean("IS_PLAYING");
						if(!service_isPlaying){
							Player.this.Play.setImageResource(R.drawable.ic_play);
						}else{
							Player.this.Play.setImageResource(R.drawable.ic_pause);
						}

					}
				}else if (PROGRESS_DIALOGUE.equals(action)) {
					Bundle extras = intent.getExtras();
					if(extras != null){
						String message = extras.getString("PROGRESS_MESSAGE");
						String title = extras.getString("PROGRESS_TITLE");
						// The dialog is assigned to pd, so a later SERVICE_IS_PREPARING broadcast,
						// or the no-connection handler, dismisses it.
						pd = ProgressDialog.show(Player.this, "Loading", message, true);
						pd.setCancelable(true);  
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(PLAY_ACTION);
		filter.addAction(PAUSE_ACTION);
		filter.addAction(NEXT_ACTION);
		filter.addAction(PREVIOUS_ACTION);
		filter.addAction(DOWNLOAD_ACTION);
		filter.addAction(SERVICE_IS_PLAYING);
		filter.addAction(SERVICE_IS_PREPARING);
		filter.addAction(PROGRESS_DIALOGUE);
		// Registered on the application context, so onDestroy must unregister it from that same
		// context.
		getApplicationContext().registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Bind to MusicService
		if(!mBound){
			Intent intent = new Intent(this, MusicService.class);
			// BIND_AUTO_CREATE starts the service if it is not running; mService is usable only
			// after onServiceConnected.
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

		}
	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	public void activePlaylist()
	{
		if (!isPlaylist)
		{  
			// Switching into playlist mode replaces the list contents and shows the full player
			// footer.
			isPlaylist = true;
			Playlist.setImageResource(R.drawable.ic_home);
			titleView.setText("Playlist");
			showPlayer();

			// Row ids run 0, 1, 2…, matching the service's playlist indices; a click uses the
			// position as the index.
			int key = 0;
			String[] columnNames = { "_id", "songTitle" };
			int[] to = new int[] { 0 ,R.id.folder_file_name};
			// CursorAdapter needs a column named "_id", so the rows are built in memory with that
			// column next to the titles.
			MatrixCursor cursor = new MatrixCursor(columnNames);
			for (int i = 0; i < mService.playlistSize(); i++)
			{
				HashMap< String, String> song = mService.getSong(i);
				Object[] row = { key, song.get("songTitle")};
				cursor.addRow(row);
				key++;
			}
			cursorAdapter.changeCursorAndColumns(cursor, new String[] { "_id", "songTitle" }, to);

			// With an empty playlist, the cursor has no rows and the user is told to add a track.
			if (mService.playlistSize() == 0)
			{
				utils.toastMaker(getApplicationContext(), "Please add Discourse to Play!");
			}

		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (cursor != null)
		{
			// Refreshes the folder or file cursor held in the field when the screen returns to the
			// foreground.
			cursor.requery();
		}
	}


	/**
	 * Update timer on seekbar
	 * */
	public void updateProgressBar() {
		// The first update runs 100 ms later on the main thread; each run posts the next one while
		// playback data is available.
		mHandler.postDelayed(mUpdateTimeTask, 100);        
	}	

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Updates stop while the user drags, so the task does not move the thumb under the finger.
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		mHandler.removeCallbacks(mUpdateTimeTask);
		long totalDuration = mService.getDuration();
		// The dragged position, a value out of the bar's maximum, is turned into a time within the
		// track's total duration before seeking.
		int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);

		// forward or backward to certain seconds
		mService.seekTo(currentPosition);

		// update timer progress again
		updateProgressBar();
	}

	/**
	 * Background Runnable thread
	 * */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			try{
				// Nothing is drawn and nothing is rescheduled while the service prepares; the
				// end-of-preparation broadcast restarts the loop.
				if(!service_preparing){
					// An empty playlist shows the toast once and ends the loop, because nothing is
					// posted again.
					if(mService.playlistSize() == 0)
					{
						utils.toastMaker(getApplicationContext(), "Please add Discourse to Play!");
					}else{
						long totalDuration = mService.getDuration();
						long currentDuration = mService.getCurrentPosition();

						// Displaying Total Duration time
						TotalDurationLabel.setText(""+utils.milliSecondsToTimer(totalDuration));
						// Displaying time completed playing
						CurrentDurationLabel.setText(""+utils.milliSecondsToTimer(currentDuration));

						// Updating progress bar
						int progress = utils.getProgressPercentage(currentDuration, totalDuration);
						// The bar's maximum was set to 100, so the value shows the share of the
						// track played so far.
						ProgressBar.setProgress(progress);

						// Running this thread after 100 milliseconds
						mHandler.postDelayed(this, 100);
					}

				}

			}catch(IllegalArgumentException e){
				// Either exception ends the loop, since the task is not reposted from here.
				e.printStackTrace();
			}catch(IllegalStateException s){
				s.printStackTrace();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration on the application context in setUpNotificationAndReceiver.
		getApplicationContext().unregisterReceiver(mBroadcastReceiver);
		if (mBound) unbindService(mConnection);
	}

	@Override
	public void onBackPressed()
	{
		// Leaving the playlist first raises level by one (at most 4), so the branch below steps it
		// back and rebuilds the list that was showing. For example, at level 3 it becomes 4, the
		// file list is reloaded and level returns to 3.
		if (isPlaylist)
		{
			Playlist.setImageResource(R.drawable.ic_playlist);
			isPlaylist = false;
			hidePlayer();
			if (level < 4){ level++;} 

		}

		// Each branch rebuilds the list one depth up from the names stored when the user
		// descended, then lowers level by one.
		if(level == 1)
		{
			String[] from = new String[] { helper_ob.FOLDER1 };
			int[] to = new int[] {R.id.folder_file_name};

			cursor = adapter_ob.queryFolder1();
			cursorAdapter.changeCursorAndColumns(cursor, from, to);
			cursorAdapter.notifyDataSetChanged();
			titleView.setText(R.string.Title);
			level = 0;

		} else if (level == 2)
		{
			String[] from = new String[] { helper_ob.FOLDER2 };
			int[] to = new int[] {R.id.folder_file_name};

			cursor = adapter_ob.queryFolder2(folder1_name);
			cursorAdapter.changeCursorAndColumns(cursor, from, to);
			cursorAdapter.notifyDataSetChanged();
			titleView.setText(folder1_name);
			level = 1;
		} else if (level == 3)
		{
			String[] from = new String[] { helper_ob.FOLDER3 };
			int[] to = new int[] {R.id.folder_file_name};

			cursor = adapter_ob.queryFolder3(folder1_name, folder2_name);
			cursorAdapter.changeCursorAndColumns(cursor, from, to);
			cursorAdapter.notifyDataSetChanged();
			titleView.setText(folder2_name);
			level = 2;

		}else if (level == 4)
		{
			String[] from = new String[] { helper_ob.FILE_NAME };
			int[] to = new int[] {R.id.folder_file_name};

			cursor = adapter_ob.queryFiles(folder1_name, folder2_name, folder3_name);
			cursorAdapter.changeCursorAndColumns(cursor, from, to);
			cursorAdapter.notifyDataSetChanged();
			titleView.setText(folder3_name);
			level = 3;
		} else {
			// At the top level Back sends the task to the background rather than finishing the
			// activity, so the service stays bound.
			moveTaskToBack(true);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Items are added only when isLong is false; an empty menu is not shown, so long presses
		// on folders open nothing.
		if(!isLong){
			super.onCreateContextMenu(menu, v, menuInfo);
			menu.add(0, v.getId(), 0, "Play");  
			menu.add(0, v.getId(), 0, "Add to Playlist");
			menu.add(0, v.getId(), 0, "Add All to Playlist");
			menu.add(0, v.getId(), 0, "Download"); 
		}


	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Menu actions need a chosen file, which exists only at level 4; at other depths the
		// selection is ignored.
		if(level == 4){

			// Checking for internet Availability

			Handler h = new Handler(){
				public void handleMessage(Message msg)
				{
					// Success needs no action; only a failure is shown to the user.
					if (msg.what == 1)
					{
						// success 

					}
					else
					{
						// failed
						
						playingTitle.setText("Internet not available!");
						if (pd != null) pd.dismiss();
						AlertDialog.Builder adb = new AlertDialog.Builder(Player.this);
						adb.setTitle("Internet not available!");
						adb.setMessage("Please connect to listen / download...");
						adb.setPositiveButton("OK", null);
						adb.show();
					}

				}
			};
			utils.isNetworkAvailable2(h, 2000);

			// The title picks the action; it must match the strings added in onCreateContextMenu.
			if(item.getTitle() == "Play"){
				// Starting a single file replaces the playlist, then the playlist view is shown.
				playSong();
				activePlaylist();
				return true;
			}else if(item.getTitle() == "Add to Playlist"){
				utils.toastMaker(getApplicationContext(), "Added to Playlist!");
				addToPlaylist();
				activePlaylist();
				return true;
			}else if(item.getTitle() == "Add All to Playlist"){
				utils.toastMaker(getApplicationContext(), "Added All to Playlist!");
				addAllToPlaylist();
				activePlaylist();
				return true;
			}else if(item.getTitle() == "Download"){
				downloadSong();
				return true;
			}else{
				return false;
			}   
		}else{
			return false;
		}

	}

	public void downloadSong(){ 
		// The stored name joins the file name and the second-level folder, for example "Talk 1" in
		// "Hindi" gives "Talk 1-Hindi"; playSong and addToPlaylist use the same form.
		String file = file_name + "-" + folder2_name;
		Intent intent = new Intent(this, DownloadService.class);
		intent.putExtra("filename", file);
		intent.putExtra("urlpath", file_url);
		startService(intent); 
		utils.toastMaker(getApplicationContext(), "Download Started...");

		// Players Layout
		LinearLayout player = (LinearLayout) findViewById(R.id.player_footer_bg);

		// Convert 60dp to pixel
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) player.getLayoutParams();
		// dp are converted to pixels by the screen density; at density 2.0, 60 dp is 120 px, and
		// the cast drops any fraction.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, this.getResources().getDisplayMetrics());
		lp.height = height;
		player.setVisibility(View.VISIBLE);
		LinearLayout playerButton = (LinearLayout) findViewById(R.id.player_buttons);
		// After a download starts, the footer shows at the short height with the playback buttons
		// hidden.
		playerButton.setVisibility(View.GONE);

	}

	public void playSong(){
		// The list is cleared so the chosen file is the only entry, at index 0.
		songManager.clearList();
		songManager.addSong(file_name + "-" + folder2_name, file_url);
		currentSongIndex = 0;
		mService.playSong(currentSongIndex);  
	}

	public void showPlayer(){
		// Player Buttons Layout - Show after click on play button
		LinearLayout playerButton = (LinearLayout) findViewById(R.id.player_buttons);
		playerButton.setVisibility(View.VISIBLE);

		// Player Layout
		LinearLayout player = (LinearLayout) findViewById(R.id.player_footer_bg);

		// Convert 100dp to pixel
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) player.getLayoutParams();
		// The full player uses 100 dp, room for the buttons and the seek bar that the 60 dp footer
		// hides.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, this.getResources().getDisplayMetrics());
		lp.height = height; 
		player.setVisibility(View.VISIBLE);

		// Seekbar
		SeekBar seek = (SeekBar) findViewById(R.id.songProgressBar);
		seek.setVisibility(View.VISIBLE);


		// Playing title
		TextView playingTitle = (TextView) findViewById(R.id.playingTitle);
		playingTitle.setVisibility(View.VISIBLE);
	}

	public void hidePlayer(){
		// Player Buttons Layout - Hide after click on home button
		LinearLayout playerButton = (LinearLayout) findViewById(R.id.player_buttons);
		playerButton.setVisibility(View.GONE);

		// Player Layout
		if(songManager.playListSize() > 0){
			// With tracks in the list, the footer stays visible at the short 60 dp height.
			LinearLayout player = (LinearLayout) findViewById(R.id.player_footer_bg);

			// Convert 60dp to pixel
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) player.getLayoutParams();
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, this.getResources().getDisplayMetrics());
			lp.height = height;
		}else{
			// With an empty list, the footer is removed entirely.
			LinearLayout player = (LinearLayout) findViewById(R.id.player_footer_bg);
			player.setVisibility(View.GONE);
		}

		// Seekbar
		SeekBar seek = (SeekBar) findViewById(R.id.songProgressBar);
		seek.setVisibility(View.GONE);

	}

	public void addToPlaylist(){
		// The size is taken before adding, so playback starts only when this add turns an empty
		// list into a non-empty one.
		int playlist_size = songManager.playListSize();
		songManager.addSong(file_name + "-" + folder2_name, file_url);
		if(playlist_size == 0){
			if(songManager.playListSize() > 0){
				currentSongIndex = 0;
				mService.playSong(currentSongIndex);
			}
		}
	}

	public void addAllToPlaylist(){
		// The same rule as addToPlaylist: playback starts only if the list was empty before the
		// batch.
		int playlist_size = songManager.playListSize();
		cursor = adapter_ob.queryFiles(folder1_name, folder2_name, folder3_name);

		// Every file in the current third-level folder is added in query order; an empty result
		// adds nothing and skips playback.
		if (cursor.moveToFirst() ) {
			do {
				String fileName = cursor.getString(cursor.getColumnIndex(DataOpenHelper.FILE_NAME));
				String fileUrl = cursor.getString(cursor.getColumnIndex(DataOpenHelper.FILE_URL));
				songManager.addSong(fileName + "-" + folder2_name, fileUrl);
			} while (cursor.moveToNext());
		}
		cursor.close();

		// For example, an empty list plus a folder of 5 files starts index 0, while a list that
		// already had 3 entries only grows.
		if(playlist_size == 0){
			if(songManager.playListSize() > 0){
				currentSongIndex = 0;
				mService.playSong(currentSongIndex);
			}
		}
	}

	// Notification Bar
	void CreateNotification() {
		
		// When you click Notification this Intent get called and open Player class
		Intent intent = new Intent(this, Player.class);
		// Tapping the notification body reopens this activity through its launcher intent.
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		PendingIntent pi = PendingIntent.getActivity(this, 0,
				intent, 0);

		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle("Osho Discourses")
		.setContentText("Hindi & English")
		.setContentIntent(pi);

		// ON click Previous - call PREVIOUS_ACTION
		CharSequence previous = "";
		Intent previousReceive = new Intent();
		previousReceive.setAction(PREVIOUS_ACTION);
		// All three buttons share request code 12345 but use different actions, so each
		// PendingIntent stays distinct and FLAG_UPDATE_CURRENT does not merge them.
		PendingIntent pendingIntentPrevious = PendingIntent.getBroadcast(this, 12345, previousReceive, PendingIntent.FLAG_UPDATE_CURRENT);
		nBuilder.addAction(R.drawable.ic_previous_notif, previous, pendingIntentPrevious);

		// ON click Play - call PLAY_ACTION
		CharSequence play = "";
		Intent playReceive = new Intent();
		playReceive.setAction(PLAY_ACTION);
		PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(this, 12345, playReceive, PendingIntent.FLAG_UPDATE_CURRENT);
		nBuilder.addAction(R.drawable.ic_play_pause_notif, play, pendingIntentPlay);

		// ON click Next - call NEXT_ACTION
		CharSequence next = "";
		Intent nextReceive = new Intent();
		nextReceive.setAction(NEXT_ACTION);
		PendingIntent pendingIntentNext = PendingIntent.getBroadcast(this, 12345, nextReceive, PendingIntent.FLAG_UPDATE_CURRENT);
		nBuilder.addAction(R.drawable.ic_next_notif, next, pendingIntentNext);

		// A fixed id means each call replaces the same notification instead of adding another.
		int notificationId = 1;
		// Gets an instance of the NotificationManager service

		NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		notifyMgr.notify(notificationId, nBuilder.build());
	}


}
