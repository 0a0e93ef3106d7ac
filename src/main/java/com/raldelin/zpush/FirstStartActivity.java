/*
 * Builds the first-start screen as a ViewPager over a fixed array of four fragment pages. The
 * adapter hands back those same instances, so page count and order come only from the array.
 */
package com.raldelin.zpush;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * First start: pages the user swipes through. The last one takes the nickname and closes this
 * screen.
 */
public class FirstStartActivity extends SherlockFragmentActivity {

	private final Fragment[] pages = { new FirstStartFragment1(), new FirstStartFragment2(),
			new FirstStartFragment21(), new FirstStartFragment3() };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_start);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// The pager asks only for positions below getCount(), so position stays inside the
				// array.
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}
		});
	}
}
