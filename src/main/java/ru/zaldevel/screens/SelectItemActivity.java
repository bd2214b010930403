/*
 * Shows a list of strings for the user to pick one, and returns the choice to the caller as a
 * result. The mode sets only the title. The list, the current choice and whether Up and Back are
 * allowed come from intent extras written by the static show helpers. A tap puts the chosen string
 * back into the launching intent and finishes with RESULT_OK.
 */
package ru.zaldevel.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.briletec.utils.UiHelper;

import java.util.ArrayList;

import ru.zaldevel.R;
import ru.zaldevel.screens.adapters.StringArrayAdapter;

public class SelectItemActivity extends AppCompatActivity
{

	/**
	 * Mode values only choose the screen title in onCreate.
	 */
	public static final int MODE_REGION = 0;
	public static final int MODE_METRO = 1;
	public static final int MODE_BIOM = 2;
	public static final int MODE_DATE = 3;
	public static final int MODE_PROFILE = 4;
	public static final int MODE_ANALYSIS = 5;
	public static final int MODE_TEST = 6;
	public static final int MODE_RESULT = 7;
	public static final String KEY_DISPLAY_UP = "displayUp";
	public static final String KEY_MODE = "mode";
	public static final String KEY_ITEMS = "items";
	public static final String KEY_SELECTED_ITEM = "selectedItem";
	/**
	 * Set only by the fragment helper that takes an hxid; it travels back in the result intent.
	 */
	public static final String KEY_HXID = "hxid";
	private String selectedItem = null;
	private StringArrayAdapter adapter = null;
	private ListView lvAddr = null;
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The launching intent is reused as the result, so the caller gets its own extras,
			// such as mode and hxid, plus the chosen item.
			selectedItem = adapter.getItem(position);
			Intent intent = getIntent();
			intent.putExtra(KEY_SELECTED_ITEM, selectedItem);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_addr);
		Intent intent = getIntent();
		// A missing extra means Up is shown; onBackPressed reads the same flag.
		getSupportActionBar().setDisplayHomeAsUpEnabled(intent.getBooleanExtra(KEY_DISPLAY_UP, true));
		int mode = intent.getIntExtra(KEY_MODE, MODE_REGION);
		ArrayList<String> items = getIntent().getStringArrayListExtra(KEY_ITEMS);
		selectedItem = getIntent().getStringExtra(KEY_SELECTED_ITEM);
		int titleResId = -1;
		switch (mode)
		{
			case MODE_REGION:
				titleResId = R.string.select_city;
				break;
			case MODE_METRO:
				titleResId = R.string.select_metro_station;
				break;
			case MODE_BIOM:
				titleResId = R.string.select_biom;
				break;
			case MODE_DATE:
				titleResId = R.string.pre_order;
				break;
			case MODE_PROFILE:
				titleResId = R.string.choose_profile;
				break;
			case MODE_ANALYSIS:
				titleResId = R.string.analysis_selection;
				break;
			case MODE_TEST:
				titleResId = R.string.test_selection;
				break;
			case MODE_RESULT:
				titleResId = R.string.select_result;
				break;
		}

		getSupportActionBar().setTitle(titleResId);

		lvAddr = findViewById(R.id.lv_addr);
		lvAddr.setOnItemClickListener(listener);
		// Stays -1 when no item was preselected or the string is not in the list; if there are
		// duplicates, the first equal string wins.
		int selectedIndex = -1;
		if (!TextUtils.isEmpty(selectedItem))
		{
			for (int i = 0; i < items.size(); i++)
			{
				if (items.get(i).equals(selectedItem))
				{
					selectedIndex = i;
					break;
				}
			}
		}

		adapter = new StringArrayAdapter(this, R.layout.item_addr, R.id.tv_name, R.id.iv_check, items);
		adapter.setSelectedIndex(selectedIndex);
		lvAddr.setAdapter(adapter);
		// Scrolls to the preselected row, so for example index 12 of 30 is visible on open.
		if (selectedIndex >= 0)
		{
			lvAddr.setSelection(selectedIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// With displayUp false, Back does nothing, so the user must pick an item to leave.
		if (getIntent().getBooleanExtra(KEY_DISPLAY_UP, true))
		{
			super.onBackPressed();
		}
	}

	/**
	 * The fragment variants take the fragment's activity to build the intent, so the fragment must
	 * be attached when they are called.
	 */
	public static void show(Fragment fragment, int mode, ArrayList<String> items, String selectedItem, int requestCode)
	{
		Intent intent = buildIntent(fragment.getActivity(), mode, items, selectedItem);
		UiHelper.showActivity(fragment, intent, requestCode);
	}

	public static void show(Activity activity, int mode, ArrayList<String> items, String selectedItem, int requestCode)
	{
		Intent intent = buildIntent(activity, mode, items, selectedItem);
		UiHelper.showActivity(activity, intent, requestCode);
	}

	/**
	 * Only this overload can turn Up and Back off; the others leave the extra unset, which reads
	 * as true.
	 */
	public static void show(Activity activity, int mode, ArrayList<String> items, String selectedItem, boolean displayUp, int requestCode)
	{
		Intent intent = buildIntent(activity, mode, items, selectedItem);
		intent.putExtra(KEY_DISPLAY_UP, displayUp);
		UiHelper.showActivity(activity, intent, requestCode);
	}

	public static void show(Fragment fragment, int mode, String hxid, ArrayList<String> items, String selectedItem, int requestCode)
	{
		Intent intent = buildIntent(fragment.getActivity(), mode, items, selectedItem);
		intent.putExtra(KEY_HXID, hxid);
		UiHelper.showActivity(fragment, intent, requestCode);
	}

	/**
	 * Shared by all show overloads; a null selectedItem is stored as is and means nothing is
	 * checked.
	 */
	private static Intent buildIntent(Activity activity, int mode, ArrayList<String> items, String selectedItem)
	{
		Intent intent = new Intent(activity, SelectItemActivity.class);
		intent.putExtra(KEY_MODE, mode);
		intent.putStringArrayListExtra(KEY_ITEMS, items);
		intent.putExtra(KEY_SELECTED_ITEM, selectedItem);
		return intent;
	}
}
