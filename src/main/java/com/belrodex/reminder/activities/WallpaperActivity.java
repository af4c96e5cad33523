/*
 * Lets the user pick a background from seventeen pager pages and saves the choice as a string
 * under the "Wallpaper" key in ReminderStorage. onCreate maps the stored string to a pager index.
 * WallpaperPagerAdapter turns each index into a WallpaperPageFragment with section number index+1,
 * and that fragment shows the matching drawable or color. The set button maps the current index
 * back to a string, returns RESULT_OK and finishes. Below the pager, a RecyclerView shows three
 * sample reminders built in onCreate, passed to ReminderListAdapter with a listener whose
 * callbacks do nothing.
 */
package com.belrodex.reminder.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.belrodex.anotifier.R;

import app.adapter.ReminderListAdapter;
import app.model.Reminder;
import app.listener.EventActionListener;
import app.util.DateTimeUtil;
import app.util.ReminderStorage;

import java.util.ArrayList;
import java.util.List;

public class WallpaperActivity extends AppCompatActivity
{
    /**
     * This field and reminderAdapter are public static and are reassigned in every onCreate, so
     * they refer to the list of the most recently created instance.
     */
    public static MyRecyclerView recyclerView;
    public static ReminderListAdapter reminderAdapter;
    private ImageView toLeftButton;
    private ImageView toRightButton;
    private ViewPager viewPager;
    private LinearLayoutManager layoutManager;
    private WallpaperPagerAdapter pagerAdapter;
    private Button setButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallpaper);
        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(R.string.wallpapers_title);
        }

        setButton = findViewById(R.id.set_button);
        toLeftButton = findViewById(R.id.toleft_button);
        toRightButton = findViewById(R.id.toright_button);
        recyclerView = findViewById(R.id.rv);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        // The adapter is attached before setCurrentItem below, so the pager has pages to move to.
        pagerAdapter = new WallpaperPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        String wallpaper = ReminderStorage.getString(WallpaperActivity.this,"Wallpaper");
        // Index 0 is the default page showing main_background, which is stored as an empty string.
        // A stored value matching none of the names below also leaves the pager on page 0.
        int pageNum = 0;
        if(!wallpaper.isEmpty())
        {
            // Each name maps to the index whose fragment shows that resource, because the
            // fragment's section number is the index plus one: "color_03" gives index 13, then
            // section 14, which shows R.color.color_03.
            if(wallpaper.equals("wall_01")) pageNum = 1;
            else if(wallpaper.equals("wall_02")) pageNum = 2;
            else if(wallpaper.equals("wall_03")) pageNum = 3;
            else if(wallpaper.equals("wall_04")) pageNum = 4;
            else if(wallpaper.equals("wall_05")) pageNum = 5;
            else if(wallpaper.equals("wall_06")) pageNum = 6;
            else if(wallpaper.equals("wall_07")) pageNum = 7;
            else if(wallpaper.equals("wall_08")) pageNum = 8;
            else if(wallpaper.equals("wall_09")) pageNum = 9;
            else if(wallpaper.equals("wall_10")) pageNum = 10;
            else if(wallpaper.equals("color_01")) pageNum = 11;
            else if(wallpaper.equals("color_02")) pageNum = 12;
            else if(wallpaper.equals("color_03")) pageNum = 13;
            else if(wallpaper.equals("color_04")) pageNum = 14;
            else if(wallpaper.equals("color_05")) pageNum = 15;
            else if(wallpaper.equals("color_06")) pageNum = 16;
        }
        viewPager.setCurrentItem(pageNum);


        toLeftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Stops at index 0; the pager does not wrap around.
                if(viewPager.getCurrentItem()>0)
                {
                    viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
                }
            }
        });

        toRightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Stops at the last page, index 16 of the 17 pages that getCount() reports.
                if(viewPager.getCurrentItem()<(pagerAdapter.getCount()-1))
                {
                    viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
                }
            }
        });

        setButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Inverse of the mapping in onCreate: index 0 stores an empty string, 1 to 10
                // store "wall_01" to "wall_10", and 11 to 16 store "color_01" to "color_06".
                int number = viewPager.getCurrentItem();
                if(number==0) ReminderStorage.putString(WallpaperActivity.this,"Wallpaper","");
                else if(number==1) ReminderStorage.putString(WallpaperActivity.this,"Wallpaper","wall_01");
                else if(number==2) ReminderStorage.putString(WallpaperActivity.this,"Wallpaper","wall_02");
                else if(number==3) ReminderStorage.putString(WallpaperActivity.this,"Wallpaper","wall_03");
                else if(number==4) ReminderStorage.putString(WallpaperActivity.this,"Wallpaper","wall_04");
                else if(number==5) ReminderStorage.putString(WallpaperActivity.this,"Wallpaper","wall_05");
                else if(number==6) ReminderStorage.putString(WallpaperActivity.this,"Wallpaper","wall_06");
                else if(number==7) ReminderStorage.putString(WallpaperActivity.this,"Wallpaper","wall_07");
                else if(number==8) ReminderStorage.putString(WallpaperActivity.this,"Wallpaper","wall_08");
                else if(number==9) ReminderStorage.putString(WallpaperActivity.this,"Wallpaper","wall_09");
                else if(number==10) ReminderStorage.putString(WallpaperActivity.this,"Wallpaper","wall_10");
                else if(number==11) ReminderStorage.putString(WallpaperActivity.this,"Wallpaper","color_01");
                else if(number==12) ReminderStorage.putString(WallpaperActivity.this,"Wallpaper","color_02");
                else if(number==13) ReminderStorage.putString(WallpaperActivity.this,"Wallpaper","color_03");
                else if(number==14) ReminderStorage.putString(WallpaperActivity.this,"Wallpaper","color_04");
                else if(number==15) ReminderStorage.putString(WallpaperActivity.this,"Wallpaper","color_05");
                else if(number==16) ReminderStorage.putString(WallpaperActivity.this,"Wallpaper","color_06");

                // The result intent carries no extras, so the chosen value is only available
                // through ReminderStorage.
                Intent resultIntent = new Intent();
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        // Three sample reminders for today at 12:00, 12:03 and 12:10, numbered 1 to 3 after the
        // new_text_note string; only the third is marked active.
        Reminder remind1 = new Reminder();
        Reminder remind2 = new Reminder();
        Reminder remind3 = new Reminder();

        remind1.date = DateTimeUtil.currentDate();
        remind2.date = DateTimeUtil.currentDate();
        remind3.date = DateTimeUtil.currentDate();

        remind1.time = "12:00:00";
        remind2.time = "12:03:00";
        remind3.time = "12:10:00";

        remind1.text = getString(R.string.new_text_note) + " 1";
        remind2.text = getString(R.string.new_text_note) + " 2";
        remind3.text = getString(R.string.new_text_note) + " 3";
        remind3.active = true;

        List<Reminder> remindList = new ArrayList<>();
        remindList.add(remind1);
        remindList.add(remind2);
        remindList.add(remind3);

        // itemListener is an instance field initialized during construction, before onCreate runs,
        // so it is already non-null here.
        reminderAdapter = new ReminderListAdapter(this, remindList, itemListener, null, null);
        recyclerView.setAdapter(reminderAdapter);
    }

    public void onClickSpace(View v)
    {
    }

    /**
     * Every callback is empty and onItemLongClick returns false, so the sample rows get no actions
     * from this listener.
     */
    private EventActionListener itemListener = new EventActionListener()
    {
        @Override
        public void onMoreClick()
        {

        }

        @Override
        public void disableSwipe()
        {
        }

        @Override
        public void onItemClick(View v)
        {

        }

        @Override
        public boolean onItemLongClick(View v)
        {
            return false;
        }

        @Override
        public void enableSwipe()
        {
        }
    };

    /**
     * Inner, non-static class that maps pager position p to a new WallpaperPageFragment with
     * section number p+1, so positions 0 to 16 give sections 1 to 17.
     */
    public class WallpaperPagerAdapter extends FragmentPagerAdapter
    {
        public WallpaperPagerAdapter(FragmentManager fm) { super(fm); }

        @Override
        public Fragment getItem(int position)
        {
            return WallpaperPageFragment.newInstance(position+1);
        }

        @Override
        public int getCount()
        {
            // Must match the seventeen cases in both mappings in onCreate and in
            // WallpaperPageFragment.onCreateView.
            return 17;
        }
    }

    /**
     * Shows one wallpaper preview chosen by its one-based section number. newInstance stores that
     * number in a Bundle under ARG_SECTION_NUMBER, and onCreate reads it back from there.
     */
    public static class WallpaperPageFragment extends Fragment
    {
        public static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Read from the arguments in onCreate, which runs before onCreateView, so the view sees
         * the number given to newInstance.
         */
        public int sectionNumber;
        public static WallpaperPageFragment newInstance(int sectionNumber)
        {
            WallpaperPageFragment fragment = new WallpaperPageFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            // Keeping the number in the arguments Bundle lets onCreate read it back when the
            // framework recreates the fragment.
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Section 1 shows main_background, 2 to 11 show wall_01 to wall_10, and 12 to 17 show
            // color_01 to color_06; any other number leaves the image as the layout defines it.
            View rootView = inflater.inflate(R.layout.pager_item, container, false);
            ImageView wallpaper = rootView.findViewById(R.id.wallpaper);
            if(sectionNumber==1) wallpaper.setImageResource(R.drawable.main_background);
            if(sectionNumber==2) wallpaper.setImageResource(R.drawable.wall_01);
            if(sectionNumber==3) wallpaper.setImageResource(R.drawable.wall_02);
            if(sectionNumber==4) wallpaper.setImageResource(R.drawable.wall_03);
            if(sectionNumber==5) wallpaper.setImageResource(R.drawable.wall_04);
            if(sectionNumber==6) wallpaper.setImageResource(R.drawable.wall_05);
            if(sectionNumber==7) wallpaper.setImageResource(R.drawable.wall_06);
            if(sectionNumber==8) wallpaper.setImageResource(R.drawable.wall_07);
            if(sectionNumber==9) wallpaper.setImageResource(R.drawable.wall_08);
            if(sectionNumber==10) wallpaper.setImageResource(R.drawable.wall_09);
            if(sectionNumber==11) wallpaper.setImageResource(R.drawable.wall_10);
            if(sectionNumber==12) wallpaper.setImageResource(R.color.color_01);
            if(sectionNumber==13) wallpaper.setImageResource(R.color.color_02);
            if(sectionNumber==14) wallpaper.setImageResource(R.color.color_03);
            if(sectionNumber==15) wallpaper.setImageResource(R.color.color_04);
            if(sectionNumber==16) wallpaper.setImageResource(R.color.color_05);
            if(sectionNumber==17) wallpaper.setImageResource(R.color.color_06);
            return rootView;
        }
    }

}
