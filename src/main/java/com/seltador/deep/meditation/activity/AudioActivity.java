/*
 * Shows the catalogue as pages of a ViewPager, one page a tab. Each page is a new
 * AudioListFragment that gets its tab index as the "type" argument. The page count and titles are
 * read from AppState.tabNames each time the adapter asks, so an empty list gives no pages.
 */
package com.seltador.deep.meditation.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.seltador.deep.meditation.R;
import com.seltador.deep.meditation.audio.AudioListFragment;
import com.seltador.deep.meditation.data.AppState;

/**
 * The sounds screen: one AudioListFragment a tab of the catalogue, titled from AppState.tabNames.
 */
public class AudioActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_activity);
        ViewPager viewPager = findViewById(R.id.audio_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                // The page position serves as the tab index, so page order and tabNames order must
                // agree.
                args.putInt("type", position);
                Fragment fragment = new AudioListFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return AppState.tabNames.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return AppState.tabNames.get(position);
            }
        });
    }
}
