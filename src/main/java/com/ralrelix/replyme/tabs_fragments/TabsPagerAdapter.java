/*
 * Supplies the four tab fragments of a pager, passing each one the data arrays and unread
 * indicators given to the constructor. The adapter creates each fragment with that data when the
 * pager asks for it.
 */
package com.ralrelix.replyme.tabs_fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.ImageView;

import com.ralrelix.replyme.supports.DataList;

import java.util.ArrayList;

import org.json.JSONArray;

public class TabsPagerAdapter extends FragmentPagerAdapter {
 
	/**
	 * Indexed directly by getPageTitle, so its length must match getCount.
	 */
	private String tabtitles[] = new String[] { "Tab1", "Tab2", "Tab3" ,"Tab4"};
	 JSONArray jsonArrayCorrections,jsonArrayHistory,jsonArrayLikes;
    ArrayList<DataList> arrayListMain;
    ImageView correction_count,history_count;
    ArrayList<DataList> arrayListFriends;
    ArrayList<String> arrayNameFriends;
	public TabsPagerAdapter(FragmentManager fm,JSONArray jsonArrayCorrections,JSONArray jsonArrayHistory,ArrayList<DataList> arrayListMain, ImageView correction_count,ImageView history_count,JSONArray jsonArrayLikes,ArrayList<DataList> arrayListFriends, ArrayList<String> arrayNameFriends) {
		super(fm);
		 this.jsonArrayCorrections=jsonArrayCorrections;
		 this.jsonArrayHistory=jsonArrayHistory;
		this.arrayListMain=arrayListMain;
		this.correction_count=correction_count;
		this.history_count=history_count;
		this.jsonArrayLikes=jsonArrayLikes;
        this.arrayListFriends=arrayListFriends;
        this.arrayNameFriends=arrayNameFriends;
	}
 
	@Override
	public Fragment getItem(int index) {
		Fragment fragment = null;
		switch (index) {
		case 0:
            fragment = new MainFragment(arrayListMain,arrayListFriends,arrayNameFriends);
			break;
		case 1:
            fragment = new HistoryFragment(jsonArrayHistory,history_count);
			break;
		case 2:
			fragment = new CorrectionFragment(jsonArrayCorrections,correction_count);
			break;

		case 3:
            fragment = new FriendsFragment(jsonArrayLikes,correction_count,arrayListFriends);
            break;
        }
		return fragment;
	}
 
	@Override
	public int getCount() {
		// Must equal both the number of cases in getItem and the length of tabtitles.
		return 4;
	}

    @Override
    public CharSequence getPageTitle(int position) {
        return tabtitles[position];
    }


}
