/*
 * Lets the user choose a region and log out. The city list is fetched from the server on the first
 * tap of the region row and kept in memory. Later taps open the picker straight away with the
 * current region checked. A picked region is saved to Settings and shown in the row, and the
 * logout button is visible only while a user id is stored.
 */
package ru.zaldevel.screens;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briletec.server.data.JsResult;

import java.util.ArrayList;

import ru.zaldevel.R;
import ru.zaldevel.model.ProfilePersonalData;
import ru.zaldevel.model.Settings;
import ru.zaldevel.model.StringArray;
import ru.zaldevel.server.AddrService;
import ru.zaldevel.server.AuthService;
import ru.zaldevel.server.HelixCallListener;

public class SettingsActivity extends DrawerActivity
{
	private static final int REQ_SELECT_REGION = 1;
	private RelativeLayout rlRegion = null;
	private TextView tvRegion = null;
	private Button btnLogout = null;
	private ArrayList<String> regions = null;
	private View.OnClickListener regionClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// A missing or empty list triggers a load; the picker then opens from
			// regionLoadListener once data arrives.
			if (regions == null || regions.size() == 0)
			{
				AddrService.getCities(regionLoadListener);
			}
			else
			{
				selectRegion();
			}
		}
	};
	private HelixCallListener regionLoadListener = new HelixCallListener()
	{
		@Override
		public void onSuccess(JsResult result)
		{
			super.onSuccess(result);
			regions = result.getData(StringArray.class);
			// An empty reply opens nothing, and the next tap tries the load again.
			if (regions != null && regions.size() != 0)
			{
				selectRegion();
			}
		}
	};

	public SettingsActivity()
	{
		super(R.layout.activity_settings);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		regionLoadListener.register(this);
		setTitle(R.string.settings);
		rlRegion = findViewById(R.id.rl_region);
		tvRegion = findViewById(R.id.tv_region);
		btnLogout = findViewById(R.id.btn_logout);
		rlRegion.setOnClickListener(regionClickListener);
		if (!TextUtils.isEmpty(Settings.getInstance().getUserId()))
		{
			btnLogout.setVisibility(View.VISIBLE);
		}
		else
		{
			btnLogout.setVisibility(View.GONE);
		}

		String region = Settings.getInstance().getRegion();
		if (!TextUtils.isEmpty(region))
		{
			setRegion(region);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case REQ_SELECT_REGION:
					// An empty pick is ignored, keeping the previous region.
					String region = data.getStringExtra(SelectItemActivity.KEY_SELECTED_ITEM);
					if (!TextUtils.isEmpty(region))
					{
						setRegion(region);
					}
					break;
			}
		}
	}

	private void selectRegion()
	{
		SelectItemActivity.show(this, SelectItemActivity.MODE_REGION, regions, getRegion(), REQ_SELECT_REGION);
	}

	/**
	 * The row shows placeholder text until a region is set. That text is read as no selection, so
	 * the picker opens with nothing checked.
	 */
	private String getRegion()
	{
		String region = tvRegion.getText().toString();
		if (region.equals(getResources().getString(R.string.city)))
		{
			region = null;
		}

		return region;
	}

	private void setRegion(String region)
	{
		Settings.getInstance().setRegion(region);
		Settings.getInstance().save();
		tvRegion.setText(region);
		tvRegion.setTextColor(getResources().getColor(R.color.dark_text));
	}

	/**
	 * Clears the stored user and the current profile before the server call, so the app is logged
	 * out locally whether or not that call gets through. The device token is cleared only if both
	 * ids were present.
	 */
	public void btnLogoutClick(View view)
	{
		String userId = Settings.getInstance().getUserId();
		Settings.getInstance().setUserId(null);
		Settings.getInstance().save();
		ProfilePersonalData.setCurrentProfileId(-1);
		String gcmRegId = Settings.getInstance().getGcmRegId();
		if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(gcmRegId))
		{
			AuthService.clearDeviceToken(userId, gcmRegId, null);
		}

		setUserMenu(false);
		btnLogout.setVisibility(View.GONE);
	}
}
