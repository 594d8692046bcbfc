/*
 * Fills a list with albums from AudioBookDB, one row per album, with the title in the first text
 * view and the author in the second.
 */
package com.fenridex.audioBookPlayer2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

//a simple adapter to hold the list of Audio Books \o/
class AlbumAdapter extends ArrayAdapter<AudioBookDB.Album> {
	private Context mContext;
	private int mItemLayout;
	public AlbumAdapter(Context context, int itemLayout) {
		super(context, itemLayout);
		mContext = context;
		mItemLayout = itemLayout;
	}
	@Override
	public View getView(int pos, View v, ViewGroup vg) {
        // A recycled row is reused as it is. Otherwise the item layout is inflated, and it must
        // provide android.R.id.text1 and text2 or the setText calls fail.
        if (v == null) {
            LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(mItemLayout, null);
        }
        
        AudioBookDB.Album album = getItem(pos);        
        TextView textView = (TextView)v.findViewById(android.R.id.text1);
        textView.setText(album.getAlbum());
 
        textView = (TextView)v.findViewById(android.R.id.text2);
        textView.setText(album.getAuthor());

        return v;
    }
}
