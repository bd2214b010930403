/*
 * Start-up screen that re-sends the stored push token for a logged-in user. It then either updates
 * the knowledge base with a progress bar or loads it directly, and finally opens the catalog. Both
 * tasks run in the background and chain on the UI thread: UpdateTask, when needed, starts LoadTask
 * once it is done.
 */
package ru.zaldevel.screens;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.briletec.utils.UiHelper;

import ru.zaldevel.R;
import ru.zaldevel.model.KbArticle;
import ru.zaldevel.model.KbManager;
import ru.zaldevel.model.Settings;
import ru.zaldevel.server.AuthService;

public class SplashActivity extends Activity
{
	private static final int WAIT_TIME = 1000;
	private ProgressBar pbProgress = null;
	private ImageView ivLogo = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		pbProgress = findViewById(R.id.pb_update);
		ivLogo = findViewById(R.id.iv_logo);
		String userId = Settings.getInstance().getUserId();
		String gcmRegId = Settings.getInstance().getGcmRegId();
		if(!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(gcmRegId))
		{
			AuthService.setDeviceToken(userId, gcmRegId, null);
		}

		if (KbManager.isUpdateRequired())
		{
			new UpdateTask().execute();
		}
		else
		{
			ivLogo.setVisibility(View.VISIBLE);
			new LoadTask(true).execute();
		}
	}

	/**
	 * Left empty so Back does not close the screen during loading.
	 */
	@Override
	public void onBackPressed()
	{

	}

	private class UpdateTask extends AsyncTask<Void, Integer, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pbProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			KbManager km = new KbManager();
			km.setOnProgressChangedListener(new KbManager.OnProgressChangedListener()
			{
				@Override
				public void onProgressChanged(int progress)
				{
					// Forwards progress from the worker thread; onProgressUpdate then sets it on
					// the bar.
					publishProgress(progress);
				}
			});
			km.update();
			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			super.onPostExecute(v);
			pbProgress.setVisibility(View.GONE);
			// No minimum wait is applied after an update.
			new LoadTask(false).execute();
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			pbProgress.setProgress(values[0]);
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, Void>
	{
		private boolean wait = false;

		public LoadTask(boolean wait)
		{
			this.wait = wait;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			long startTime = System.currentTimeMillis();
			KbArticle.loadArticles();
			KbArticle.loadSynonyms();
			// Remaining part of the one-second minimum: if loading took 300 ms, time is 700 and
			// the thread sleeps that long. If loading took longer, time is negative and no sleep
			// happens.
			long time = WAIT_TIME - System.currentTimeMillis() + startTime;
			if (wait && time > 0)
			{
				try
				{
					Thread.sleep(time);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			super.onPostExecute(v);
			UiHelper.showActivity(SplashActivity.this, CatalogActivity.class);
			// Finishes so that Back from the catalog does not return to the splash.
			finish();
		}
	}
}
