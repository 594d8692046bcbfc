/*
 * Lists the albums AudioBookDB finds and returns the one tapped to the activity that started this
 * screen. repopulate rebuilds the list on create, after settings return, and when a media rescan
 * finishes. A tap finishes with an intent carrying ALBUM_ID, which the player's onActivityResult
 * reads.
 */
package com.fenridex.audioBookPlayer2;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

public class AudioBookSelectorView extends ListActivity 
{
	private AlbumAdapter mAdapter;
	private ProgressDialog mWaitDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		T.d("SV onCreate");
		super.onCreate(savedInstanceState);
 
		Conf.init(this);
		
		//Associate adapter with list view 
	    mAdapter = new AlbumAdapter(AudioBookSelectorView.this, android.R.layout.simple_list_item_2);	    
	    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
	        public void onItemClick(AdapterView<?> av, View view, int pos, long id)
			{
	        	// When nothing was found, the list shows a notice adapter while mAdapter stays
	        	// empty. This check makes a tap on the notice do nothing.
	        	if (mAdapter.getCount() > pos)
	        	{
	        		AudioBookDB.Album a = mAdapter.getItem(pos);
	        		Intent i = new Intent(Intent.ACTION_VIEW);
	        		i.putExtra("ALBUM_ID", a.getId());
	        		// The caller ignores the result code and acts on the ALBUM_ID extra.
	        		setResult(RESULT_CANCELED, i);
	        		AudioBookSelectorView.this.finish();
	        	}
	        }
	    });	    
	    setListAdapter(mAdapter);
     	
     	//Scan file system for audiobooks and fill list with hits
	    repopulate();
	}

	private void repopulate() {
		T.d("SV repopulate audiobooksFolderOnly="+Conf.audioBooksFolderOnly);
	    // A null folder searches without restriction. "/audiobooks/" limits the search when the
	    // audiobooks-folder-only setting is on.
	    AudioBookDB abd = new AudioBookDB(this, Conf.audioBooksFolderOnly ? "/audiobooks/" : null);
	 	mAdapter.clear();
	    // getNext yields albums one at a time and returns null when none remain.
	    for (;;)
	    {
	    	AudioBookDB.Album album = abd.getNext();
	    	if (album == null) break;
	    	mAdapter.add(album);
	    }
	    mAdapter.notifyDataSetChanged();
	    
	  	//Show the albums, or a notice if none were found
	    if (mAdapter.getCount()==0)
	    {
	    	T.d("SV no audiobooks found");
	    	String strings[] = {"No audiobooks/albums found. Please add some to /sdcard or /sdcard/AudioBooks depending on your settings"};
	    	ArrayAdapter<String> aa = new ArrayAdapter<String>(AudioBookSelectorView.this, android.R.layout.simple_list_item_1, strings);
	    	setListAdapter(aa);
	    }
	    else 
	    {
	    	T.d("SV audiobooks found");
	    	setListAdapter(mAdapter);
	    }  	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		T.d("SV onCreateOptionsMenu");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audiobookselectorviewmenu, menu);
		return true;
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		T.d("SV selected menu item "+id);
		if (id==R.id.settings) {			
			T.d("Selected settings in menu");
			Intent intent = new Intent(this, EditSettings.class);
			super.startActivityForResult(intent, 1);
		} else if (id==R.id.about) {
			T.d("Selected about in menu");
			Intent intent = new Intent(this, AboutActivity.class);
			super.startActivityForResult(intent, 3);
		} else if (id==R.id.donate) {
			T.d("Selected select album in menu");
			try {
				Intent intent = new Intent(this, Class.forName("com.fenridex.audioBookPlayer2.DonateActivity"));
				super.startActivityForResult(intent, 4);
			} catch (ClassNotFoundException e) {
			}
		} else if (id==R.id.rescan) {
			rescanSDCard();
		} else
			return false;
		
		return true;		
	}
	
	/**
	 * Only the settings result (code 1) is handled, because that is the only one that can change
	 * which albums are found.
	 */
	public void onActivityResult (int req, int res, Intent intent) {
		T.d("SV onActivityResult "+req);
		switch(req) {
		case 1: //Preferences changed
			Conf.init(this, true);// Apply new settings
			repopulate(); //in case audiobooks folder only has been toggled
			break;
		}
	}
	
	private void rescanSDCard() {
		T.d("SV rescan sd card");
		mWaitDialog = ProgressDialog.show(AudioBookSelectorView.this, "", "Scanning for media...", true);
		// The scan-finished broadcast carries a file URI, so the filter needs the file scheme to
		// match it.
		IntentFilter inf = new IntentFilter();
		inf.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		inf.addDataScheme("file");
		registerReceiver( new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				T.w("Got intent "+intent.getAction()+" mData=");
        	    // The receiver is one-shot: it unregisters itself, closes the wait dialog and
        	    // rebuilds the list.
        	    unregisterReceiver(this);
        	    mWaitDialog.dismiss();
        	    repopulate();
			}
		}, inf);
		// The media scanner service is started by explicit class name and asked to scan the
		// external volume.
		Intent i = new Intent();
		i.putExtra("volume", "external");
		i.setClassName("com.android.providers.media", "com.android.providers.media.MediaScannerService");
		startService(i);
	}
}
