/*
 * Shows two knowledge-base lists, one of type "Article" and one of type "Disease", as tabs on one
 * screen with a shared search field in the action bar. Both list fragments come from the layout,
 * and the tab buttons and the saved tab index choose which one is visible. Each query typed in the
 * search view filters both lists at once. An item id passed in the launch intent or a later intent
 * is handed to the article list.
 */
package ru.zaldevel.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.briletec.controls.AutoResizeTextView;

import ru.zaldevel.R;
import ru.zaldevel.fragments.KbListFragment;

public class KbActivity extends DrawerActivity
{
	/**
	 * Intent extra key for an item id; setKbList reads it and then removes it.
	 */
	public static final String ITEM_HXID = "hxid";

	private static final String KEY_CURRENT_TAB = "currentTab";
	private KbListFragment fragmentAnalyzes = null;
	private KbListFragment fragmentDiseases = null;
	private AutoResizeTextView tabButtons[] = new AutoResizeTextView[2];
	private int currentTab = 0;
	private SearchView searchView;
	/**
	 * Kept so that a visibility set before the menu exists is applied once onCreateOptionsMenu
	 * builds the search view.
	 */
	private boolean itemSearchVisible = true;
	/**
	 * Filters both lists on every change, so switching tabs keeps the same query applied.
	 */
	private SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener()
	{
		@Override
		public boolean onQueryTextChange(String newText)
		{
			fragmentAnalyzes.setFilter(newText);
			fragmentDiseases.setFilter(newText);
			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String query)
		{
			fragmentAnalyzes.setFilter(query);
			fragmentDiseases.setFilter(query);
			return true;
		}
	};

	public KbActivity()
	{
		super(R.layout.activity_kb);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.tab_kb_title);

		if (savedInstanceState != null)
		{
			currentTab = savedInstanceState.getInt(KEY_CURRENT_TAB, 0);
		}

		// The fragments must be looked up before setActiveTab, which shows and hides them.
		fragmentAnalyzes = (KbListFragment) getSupportFragmentManager().findFragmentById(R.id.fr_analyzes);
		fragmentDiseases = (KbListFragment) getSupportFragmentManager().findFragmentById(R.id.fr_diseases);
		fragmentAnalyzes.setType("Article");
		fragmentDiseases.setType("Disease");
		tabButtons[0] = findViewById(R.id.btn_analyzes);
		tabButtons[1] = findViewById(R.id.btn_diseases);
		setActiveTab(currentTab);
		setKbList(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.search, menu);
		MenuItem item = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(item);
		searchView.setOnQueryTextListener(searchListener);
		searchView.setVisibility(itemSearchVisible ? View.VISIBLE : View.GONE);
		return true;
	}

	/**
	 * The value is stored and applied when the menu is created, also when it is created again;
	 * a search view that exists already shows it at once.
	 */
	public void setSearchVisible(boolean value)
	{
		if (searchView != null)
		{
			searchView.setVisibility(value ? View.VISIBLE : View.GONE);
		}
		itemSearchVisible = value;

	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setKbList(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_CURRENT_TAB, currentTab);
	}

	/**
	 * Collapses an expanded search view when the drawer changes state; it needs the menu to have
	 * been created, since searchView is only set there.
	 */
	protected void drawerStateChanged()
	{
		super.drawerStateChanged();
		if (!searchView.isIconified())
		{
			searchView.setIconified(true);
		}
	}

	public void onTabClick(View view)
	{
		int id = view.getId();
		switch (id)
		{
			case R.id.btn_analyzes:
				setActiveTab(0);
				break;

			case R.id.btn_diseases:
				setActiveTab(1);
				break;
		}
	}

	/**
	 * Marks only the button at index as selected, asks that tab's fragment to show its current
	 * item, then shows it and hides the other fragment. For example, index 1 selects the diseases
	 * button and hides the analyses list.
	 */
	private void setActiveTab(int index)
	{
		for (int i = 0; i < tabButtons.length; i++)
		{
			tabButtons[i].setSelected(i == index);
		}

		switch (index)
		{
			case 0:
				fragmentAnalyzes.showCurrentItem();
				break;

			case 1:
				fragmentDiseases.showCurrentItem();
				break;
		}

		currentTab = index;

		FragmentManager fm = getSupportFragmentManager();
		KbListFragment active = index == 0 ? fragmentAnalyzes : fragmentDiseases;
		KbListFragment hidden = index == 0 ? fragmentDiseases : fragmentAnalyzes;
		FragmentTransaction ft = fm.beginTransaction();
		ft.hide(hidden);
		ft.show(active);
		// Commits even if the activity state has already been saved, where a plain commit would
		// throw.
		ft.commitAllowingStateLoss();
	}

	private void setKbList(Intent intent)
	{
		if (intent.hasExtra(ITEM_HXID))
		{
			String hxid = intent.getStringExtra(ITEM_HXID);
			// Removed so the same id is not applied again from this intent object.
			intent.removeExtra(ITEM_HXID);
			fragmentAnalyzes.setHxid(hxid);
		}
	}
}
