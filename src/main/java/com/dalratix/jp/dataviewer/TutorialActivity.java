/*
 * Runs an eight-page tutorial. A ViewPager backed by TutorialAdapter builds one
 * TutorialContentsFragment per page, a TabLayout acts as the page indicator, and each page change
 * sets the toolbar title from TITLES. The number of the page on screen, counted from 1, is kept in
 * mCurrentPage so the Skip menu item can log it before the screen closes.
 */
package com.dalratix.jp.dataviewer;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;

public class TutorialActivity extends AppCompatActivity
{
	/**
	 * One title per page; its length sets the page count, and the pager position indexes it
	 * directly.
	 */
	private static final int[] TITLES = new int[]{
			R.string.tutorial_title_1,
			R.string.tutorial_title_2,
			R.string.tutorial_title_3,
			R.string.tutorial_title_4,
			R.string.tutorial_title_5,
			R.string.tutorial_title_6,
			R.string.tutorial_title_7,
			R.string.tutorial_title_8,
	};

	private static final int MENU_SKIP = 0;

	/**
	 * Number of the page on screen, counted from 1; it is read when Skip is pressed.
	 */
	private int mCurrentPage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(TITLES[0]);
		setSupportActionBar(toolbar);

		ViewPager viewPager = findViewById(R.id.viewPager);
		viewPager.setAdapter(new TutorialAdapter(getSupportFragmentManager()));
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				super.onPageSelected(position);
				toolbar.setTitle(TITLES[position]);
				// Converts the 0-based position, so the third page (position 2) stores 3.
				mCurrentPage = position + 1;
			}
		});

		TabLayout tabLayout = findViewById(R.id.indicator);
		tabLayout.setupWithViewPager(viewPager, true);

		// The pager opens on the first page, so the count starts at 1 before any swipe.
		mCurrentPage = 1;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.TUTORIAL, TreasureEvent.Event.START);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Skip is always shown on the toolbar rather than in the overflow menu.
		menu.add(0, MENU_SKIP, 0, getString(R.string.tutorial_btn_skip)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_SKIP:
				treasureEventSkipPage(); // スキップしたページ番号を記録
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Logs the Skip event with "page" set to mCurrentPage as an Integer, e.g. 3 when the user
	 * skips from the third page.
	 */
	private void treasureEventSkipPage()
	{
		HashMap<String, Object> params = new HashMap<>();
		params.put(TreasureEvent.KEY_SCREEN, TreasureEvent.Screen.TUTORIAL);
		params.put(TreasureEvent.KEY_EVENT, TreasureEvent.Event.SKIP);
		params.put(TreasureEvent.Parameter.SKIP_PAGE.getValue(), mCurrentPage);
		TreasureEvent.addEvent(params);
	}

	/**
	 * Creates each page's fragment by position when the pager asks for it; the page count follows
	 * TITLES.
	 */
	class TutorialAdapter extends FragmentPagerAdapter
	{
		public TutorialAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			return TutorialContentsFragment.newInstance(position);
		}

		@Override
		public int getCount()
		{
			return TITLES.length;
		}
	}
}
