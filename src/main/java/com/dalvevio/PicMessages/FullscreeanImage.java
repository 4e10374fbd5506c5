package com.dalvevio.PicMessages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.dalvevio.PicMessages.Fragments.AdViewFragment;
import com.dalvevio.PicMessages.Fragments.MessageViewFragment;
import com.dalvevio.PicMessages.PagerAdapter.PostListNews;
import com.dalvevio.PicMessages.databasesetup.DatabaseManager;
import com.dalvevio.PicMessages.databasesetup.database.DatabaseUtils;
import com.dalvevio.PicMessages.utils.DepthPageTransformer;

import java.util.ArrayList;

/**
 * Pages full screen through the list the grid showed, from the tapped message on. A tap on the
 * picture shows or hides the bars; a viewed message is marked read.
 */
public class FullscreeanImage extends AppCompatActivity {

    private ArrayList<PostListNews> list;
    private ViewPager pager;
    private boolean showBars = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreean_image);
        final int location = getIntent().getIntExtra("location", 0);
        list = DatabaseManager.getInstance().getRssNewsLists();
        if (list == null && getIntent().getIntExtra("type", 0) == 1) {
            // The shared list is gone (the process was restarted): reload the category.
            list = DatabaseUtils.SmsMseges(DatabaseManager.getInstance().openDatabase(),
                    getIntent().getStringExtra("catogrey"), "");
            DatabaseManager.getInstance().closeDatabase();
            DatabaseManager.getInstance().setRssNewsLists(list);
        }
        if (list == null) {
            finish();
            return;
        }
        supportPostponeEnterTransition();
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, final Fragment f, View v, Bundle savedInstanceState) {
                View picture = v.findViewById(R.id.LovePic);
                if (f instanceof MessageViewFragment && picture != null) {
                    picture.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            toggleBars((MessageViewFragment) f);
                        }
                    });
                }
            }
        }, false);

        pager = (ViewPager) findViewById(R.id.pagerMsage);
        pager.setPageTransformer(true, new DepthPageTransformer());
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if ("Adview".equals(list.get(position).type)) {
                    return new AdViewFragment();
                }
                return MessageViewFragment.create(list.get(position), showBars, position == location);
            }

            @Override
            public int getCount() {
                return list.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markRead(position);
            }
        });
        pager.setCurrentItem(location, false);
        markRead(location);
    }

    private void toggleBars(MessageViewFragment fragment) {
        showBars = !showBars;
        fragment.show(showBars,
                AnimationUtils.loadAnimation(this, android.R.anim.fade_in),
                AnimationUtils.loadAnimation(this, android.R.anim.fade_out),
                AnimationUtils.loadAnimation(this, android.R.anim.fade_in),
                AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
    }

    /**
     * A new message becomes read once shown; the grid learns it from RESULT_OK.
     */
    private void markRead(int position) {
        PostListNews news = list.get(position);
        if (news.newFlag == 1 && !"Adview".equals(news.type)) {
            DatabaseUtils.IsNew(DatabaseManager.getInstance().openDatabase(), news.objectId);
            DatabaseManager.getInstance().closeDatabase();
            news.newFlag = 0;
            setResult(RESULT_OK);
        }
    }
}
