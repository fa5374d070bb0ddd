/*
 * Shows two token screens as swipeable tabs. A pager adapter supplies one fragment per tab, and a
 * tab strip is bound to the pager. Each page change notifies the inherited countdown listeners and
 * then restarts the countdown clock. When an IMSY token is provisioned, the second tab is selected
 * at start.
 */
package com.zenvovo.imprivataid.ui.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.bl.core.TokenManager;
import com.zenvovo.imprivataid.ui.fragment.BaseTokenFragment;
import com.zenvovo.imprivataid.ui.fragment.ImprTokenFragment;
import com.zenvovo.imprivataid.ui.fragment.ImsyTokenFragment;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.ArrayList;
import java.util.List;

public class MultipleTokenActivity extends BaseTokenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the content view already exists when the
        // base class's onCreate runs.
        setContentView(R.layout.activity_multiple_token);
        super.onCreate(savedInstanceState);
        setPager();
    }

    private void setPager() {
        ViewPager pager = findViewById(R.id.vpager);
        PagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int i) {
                Log.i(Workflow.general, "Tab page changed, notifying listeners about clock restart.");
                // Every registered listener hears that its countdown ended before the clock
                // restarts, so listeners see the old countdown end before the new one begins.
                for (OnCountDownEndListener listener : onCountDownEndListeners) {
                    listener.onCountDownEnd();
                }
                restartCountDownClock();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        // Tab labels come from the adapter's getPageTitle, so the two title entries become the tab
        // texts in the same order.
        tabLayout.setupWithViewPager(pager);


        // Show the Symantec tab when an IMSY token is provisioned
        if (TokenManager.getInstance().isIMSYProvisioned()) {
            // Index 1 is the ImsyTokenFragment, added second in the adapter; otherwise the pager
            // stays on index 0.
            pager.setCurrentItem(1);
        }
    }


    private static class MyPagerAdapter extends FragmentPagerAdapter {
        private static final String[] mTabTitles = new String[]{"Zenvovo", "Symantec"};
        /**
         * Both fragments are built once in the constructor, and position indexes this list, so its
         * order must match mTabTitles.
         */
        private List<BaseTokenFragment> mFragments = new ArrayList<>();

        MyPagerAdapter(FragmentManager fm) {
            super(fm);
            mFragments.add(ImprTokenFragment.newInstance());
            mFragments.add(ImsyTokenFragment.newInstance());
        }

        @Override
        public int getCount() {
            // The count comes from the titles array, so a title without a matching fragment would
            // make getItem throw for that position.
            return mTabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles[position];
        }

    }
}
