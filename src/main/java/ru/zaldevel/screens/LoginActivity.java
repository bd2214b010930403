/*
 * Signs a user in with an email and a SHA-512 hex hash of the password, then opens the cabinet
 * screen. On a successful login the user id is saved in Settings and both catalog fragments are
 * flagged for update. If a push registration id is stored, the device token is sent first, and the
 * cabinet opens whether that call succeeds or fails. Both server listeners are registered with
 * this activity in onCreate, before any button can start a call.
 */
package ru.zaldevel.screens;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.briletec.dialogs.AlertFragment;
import com.briletec.server.data.JsResult;
import com.briletec.utils.UiHelper;
import com.briletec.utils.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.zaldevel.R;
import ru.zaldevel.fragments.CatalogAnalysisFragment;
import ru.zaldevel.fragments.CatalogBasketFragment;
import ru.zaldevel.model.Settings;
import ru.zaldevel.server.AuthService;
import ru.zaldevel.server.HelixCallListener;

public class LoginActivity extends DrawerActivity
{
	private static final String REGISTRATION_URI = "https://login.example/reg";
	private EditText etEmail = null;
	private EditText etPassword = null;
	/**
	 * Handles the login reply; the result data is read as the user id string.
	 */
	private HelixCallListener loginListener = new HelixCallListener()
	{
		@Override
		public void onSuccess(JsResult result)
		{
			super.onSuccess(result);
			CatalogBasketFragment.setUpdateRequired();
			CatalogAnalysisFragment.setUpdateRequired();
			String userId = result.getData(String.class);
			Settings.getInstance().setUserId(userId);
			Settings.getInstance().save();
			String regId = Settings.getInstance().getGcmRegId();
			if (!TextUtils.isEmpty(regId))
			{
				AuthService.setDeviceToken(userId, regId, setDeviceTokenListener);
			}
			else
			{
				showCabinet();
			}
		}

		@Override
		protected void processError(JsResult result)
		{
			// A connection failure gets its own message; other errors go to the base listener's
			// handling.
			if ("ConnectionError".equals(result.getStatus()))
			{
				AlertFragment
						.create()
						.setMessage(R.string.login_connection_error)
						.show(getActivity());
			}
			else
			{
				super.processError(result);
			}
		}
	};
	private HelixCallListener setDeviceTokenListener = new HelixCallListener()
	{
		@Override
		public void onSuccess(JsResult result)
		{
			super.onSuccess(result);
			showCabinet();
		}

		// A failed token call does not block login: the cabinet opens anyway.
		@Override
		protected void processError(JsResult result)
		{
			showCabinet();
		}
	};

	public LoginActivity()
	{
		super(R.layout.activity_login);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.tab_login_lower);
		loginListener.register(this);
		setDeviceTokenListener.register(this);

		etEmail = findViewById(R.id.et_email);
		etPassword = findViewById(R.id.et_password);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
			case android.R.id.home:
				UiHelper.hideKeyboard(this);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	public void onBtnForgotClick(View view)
	{
		UiHelper.showActivity(this, ForgotPasswordActivity.class);
	}

	public void onBtnRegistrationClick(View view)
	{
	    Utils.openUrl(this, REGISTRATION_URI);
	}

	public void onBtnLoginClick(View view)
	{
		UiHelper.hideKeyboard(this);
		String email = etEmail.getText().toString().trim();
		String password = etPassword.getText().toString().trim();
		// Both fields are trimmed first, so input made only of spaces counts as empty and shows
		// the prompt instead.
		if (!TextUtils.isEmpty(email) &&
		    !TextUtils.isEmpty(password))
		{
			String passwordHash = getPasswordHash(password);
			AuthService.enter(email, passwordHash, loginListener);
		}
		else
		{
			AlertFragment
					.create()
					.setMessage(R.string.enter_login_pass)
					.show(this);
		}
	}

	public void onBtnUserAgreementClick(View view)
	{
		UiHelper.showActivity(this, UserAgreementActivity.class);
	}

	/**
	 * Returns 128 lowercase hex characters for the 64-byte digest, or null if SHA-512 is
	 * unavailable; the bytes come from the platform default charset.
	 */
	private String getPasswordHash(String password)
	{
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
			messageDigest.update(password.getBytes());
			byte[] hash = messageDigest.digest();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < hash.length; i++)
			{
				// OR-ing with 0x100 forces three hex digits so a leading zero survives: byte 0x0A
				// gives "10a", and substring keeps "0a".
				sb.append(Integer.toHexString((hash[i] & 0x00FF) | 0x100).substring(1, 3));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	private void showCabinet()
	{
		UiHelper.showActivity(this, CabinetActivity.class);
		// Closes the login screen so it is not left behind the cabinet.
		finish();
	}
}
