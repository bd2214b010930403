/*
 * Hosts the pre-order flow with an Up button, adding the analyses fragment only on a fresh start.
 * Leaving by Back or Up flags the basket fragment for update.
 */
package ru.zaldevel.screens;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.briletec.utils.UiHelper;

import ru.zaldevel.R;
import ru.zaldevel.fragments.CatalogAnalysisFragment;
import ru.zaldevel.fragments.CatalogBasketFragment;
import ru.zaldevel.fragments.PreOrderAnalysesFragment;

public class PreOrderActivity extends AppCompatActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pre_order);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.pre_order);
		// A re-created screen keeps the fragments restored with it.
		if (savedInstanceState == null)
			PreOrderAnalysesFragment.newInstance(getSupportFragmentManager());
	}

	@Override
	public void onBackPressed()
	{
		// Up also goes through here, so both ways of leaving flag the basket for update.
		super.onBackPressed();
		CatalogBasketFragment.setUpdateRequired();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
			case android.R.id.home:
				// Hides the keyboard before leaving, then reuses the Back path.
				UiHelper.hideKeyboard(this);
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dialog confirm handler: flags the analysis catalog for update and closes the screen.
	 */
	private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			CatalogAnalysisFragment.setUpdateRequired();
			finish();
		}
	};

	private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{

		}
	};
}
