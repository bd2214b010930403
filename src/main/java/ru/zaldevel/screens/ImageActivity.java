/*
 * Full-screen pager of photos. show packs the URL list and the selected URL into the intent, and
 * onCreate reads them back. When both are present, setData opens the pager on the selected photo.
 */
package ru.zaldevel.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;

import com.briletec.utils.UiHelper;

import java.util.ArrayList;

import ru.zaldevel.R;
import ru.zaldevel.screens.adapters.PhotoPagerAdapter;

public class ImageActivity extends AppCompatActivity {

    private static final String KEY_URLS = "urls";
    private static final String KEY_URL = "url";

    private ViewPager vpPhotos = null;

    private ArrayList<String> urls = null;
    private String url = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.center_photo);

        urls = this.getIntent().getStringArrayListExtra(ImageActivity.KEY_URLS);
        url = this.getIntent().getStringExtra(ImageActivity.KEY_URL);

        vpPhotos = findViewById(R.id.vp_photos);

        // A missing list or an empty selection leaves the pager without an adapter.
        if (urls != null && !TextUtils.isEmpty(url))
            setData();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void setData() {
        int showIndex = 0;
        // There is no break, so with duplicates the last match wins: for example, [a, b, a] with a
        // selected gives index 2. A URL not in the list keeps index 0.
        for (int i = 0; i < urls.size(); i++) {
            if (url.equals(urls.get(i)))
                showIndex = i;
        }

        // The adapter is set first, because setCurrentItem needs the pages to exist.
        vpPhotos.setAdapter(new PhotoPagerAdapter(this, urls));
        vpPhotos.setCurrentItem(showIndex);
    }

    public static void show(Fragment fragment, ArrayList<String> photoUrls, String selectedUrl) {
        Intent intent = new Intent(fragment.getActivity(), ImageActivity.class);
        intent.putExtra(ImageActivity.KEY_URLS, photoUrls);
        intent.putExtra(ImageActivity.KEY_URL, selectedUrl);
        UiHelper.showActivity(fragment, intent);
    }
}
