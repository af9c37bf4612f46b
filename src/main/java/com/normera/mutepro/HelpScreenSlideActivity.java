/*
 * Shows a five-page help tour in a ViewPager whose pages come from
 * HelpScreenSlidePageFragment.create, with a CirclePageIndicator showing the current page. The
 * toolbar menu is rebuilt on each page change so its previous and next items match the position:
 * the first page offers skip, the last offers finish, and either end returns to MainActivity
 * through NavUtils.navigateUpTo. restart relaunches the activity carrying its saved state in an
 * intent extra named bundle, which onCreate uses in place of a null savedInstanceState.
 */
package com.normera.mutepro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.viewpagerindicator.CirclePageIndicator;

public class HelpScreenSlideActivity extends AppCompatActivity {

    /**
     * Sets the adapter's count, so valid positions are 0 to 4 and the last-page checks compare
     * against 4.
     */
    private static final int NUM_PAGES = 5;

    private ViewPager mPager;

    private HelpScreenSlidePagerAdapter mPagerAdapter;
    
    private int mTheme;
    
    static SmartMuteApplication application;
    
    Context mContext;
    
    CirclePageIndicator mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Bundle b = savedInstanceState;
    
        // The extra is used only on a fresh start; when the system supplies savedInstanceState,
        // that state wins.
        if (getIntent().hasExtra("bundle")
                && savedInstanceState == null)
            {
               b = getIntent().getExtras().getBundle("bundle");
            }
    
        application = (SmartMuteApplication) getApplication(); 
    	mContext = this;
        
        // Passing b rather than savedInstanceState lets state carried by restart reach the
        // fragment restore done in super.onCreate.
        super.onCreate(b);
        setContentView(R.layout.activity_screen_slide);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new HelpScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        
        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        // The listener goes on the indicator because setViewPager makes the indicator the pager's
        // listener, and the indicator passes page changes on.
        mIndicator.setViewPager(mPager);
        // The toolbar's labels follow the page, so the menu is rebuilt on each page change.
        mIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                supportInvalidateOptionsMenu();
            }
        });
    }

    
    private void restart() {
        Bundle temp_bundle = new Bundle();
        // onSaveInstanceState is called directly to capture the current state into a plain bundle
        // for the relaunch.
        onSaveInstanceState(temp_bundle);
        
        Intent intent = new Intent(HelpScreenSlideActivity.this, HelpScreenSlideActivity.this.getClass());
        intent.putExtra("bundle", temp_bundle);
        startActivity(intent);
        // Finishing after startActivity removes this instance, so only the relaunched one remains.
        finish();
    }
    
    /**
     * A simple pager adapter that represents 5 HelpScreenSlidePageFragment objects, in
     * sequence.
     */
    private class HelpScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
    	
        public HelpScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter may destroy and recreate off-screen pages, so each
            // fragment must be rebuildable from its position alone.
            return HelpScreenSlidePageFragment.create(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
    /*
     * On the Action Bar:
     * On the first page the previous item reads "skip tour",
     * on the last page the next item reads "finish".
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_screen_slide, menu);
        
        // Only the title changes on page 0; on later pages the item keeps its inflated title.
        if(mPager.getCurrentItem() == 0){
        	MenuItem previousMenuItem = menu.findItem(R.id.action_previous);
        	previousMenuItem.setTitle(R.string.skipProductTour);
        }
        
        // Added in code rather than inflated; with 5 pages, position 4 gets the finish title.
        MenuItem nextMenuItem = menu.add(0, R.id.action_next, 0, 
        		mPager.getCurrentItem() == mPagerAdapter.getCount() - 1 ? R.string.action_finish : R.string.action_next);
        nextMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        
            case R.id.action_next:
                // Same last-page test as the menu title, so the item that reads finish is the one
                // that leaves the tour.
                if (mPager.getCurrentItem() == mPagerAdapter.getCount() - 1) {
                    // Last page: finish the tour and go back to the main activity
                	Intent upIntent = new Intent(this, MainActivity.class);
                	NavUtils.navigateUpTo(this,upIntent);
                } else {
                	mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                	// Keeps the dots in step after the pager is moved in code.
                	mIndicator.notifyDataSetChanged();
                }
                break;
            case R.id.action_previous:
                // On page 0 this item reads skip, so pressing it leaves the tour instead of moving
                // back.
                if (mPager.getCurrentItem() == 0) {
                	Intent upIntent = new Intent(this, MainActivity.class);
                	NavUtils.navigateUpTo(this,upIntent);
                } else {
                	mPager.setCurrentItem(mPager.getCurrentItem() - 1);
                	mIndicator.notifyDataSetChanged();
                }
                break;
            case android.R.id.home:
                // app icon in action bar clicked; go home
            	Intent upIntent = new Intent(this, MainActivity.class);
            	NavUtils.navigateUpTo(this,upIntent);
                break;
            default:
            	result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
