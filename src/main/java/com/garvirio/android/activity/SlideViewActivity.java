package com.garvirio.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.listeners.MediaInfoFragment;
import app.groupchat.SlideAdapter;
import app.messaging.ParticipantViewModel;
import app.media.MediaItem;
import app.core.ThemeUtils;

public class SlideViewActivity extends AppCompatActivity {

    public static final int MODE_NONE = 0;

    ParticipantViewModel viewModel;
    ArrayList mediaItems;
    ViewPager2 mediaPager;
    SlideAdapter mediaAdapter;

    androidx.lifecycle.Observer<List<MediaItem>> mediaObserver = new androidx.lifecycle.Observer<List<MediaItem>>() {
        @Override
        public final void onChanged(List mediaList) {
            if (mediaList != null) {
                mediaItems.clear();
                mediaItems.addAll(mediaList);
                mediaAdapter.notifyDataSetChanged();
                AppCompatActivity activity = SlideViewActivity.this;
                boolean nonEmpty = mediaList.size() > 0;
                ViewPager2 viewPager = activity.findViewById(R.id.media_view_pager);
                TextView emptyView = activity.findViewById(R.id.empty_view);
                if(nonEmpty) {
                    viewPager.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    viewPager.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
		   viewModel.clearName();
            }
        }
    };
	
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ThemeUtils.isModernTheme()) {
            setContentView(R.layout.activity_media_slide_view_modern);
        } else {
            setContentView(R.layout.activity_media_slide_view_original);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            final long id = intent.getLongExtra("id", -1);
            final String uuid = intent.getStringExtra("file_uuid");
            final ViewModelProvider modelFactory = new ViewModelProvider(this);
            viewModel = modelFactory.get(ParticipantViewModel.class);
            viewModel.initialize(id, uuid);
        }
	    
        final Toolbar toolbar = findViewById(R.id.slideViewToolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

	    mediaItems = new ArrayList();
	    mediaPager = findViewById(R.id.media_view_pager);
	    mediaAdapter = new SlideAdapter(mediaItems);
	    mediaPager.setAdapter(mediaAdapter);
	    TabLayout tabLayout = findViewById(R.id.media_tab_layout);
        new com.google.android.material.tabs.TabLayoutMediator(tabLayout, mediaPager,
                        false, (tab, position) -> { }).attach();
	    viewModel.observeParticipants().observe(this, mediaObserver);
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.slide_view_menu, menu);
        if (ThemeUtils.isModernTheme()) {
            menu.findItem(R.id.media_info_menu_item).setIcon(ContextCompat.getDrawable(this, 2131230813));
            menu.findItem(R.id.media_delete_menu_item).setIcon(ContextCompat.getDrawable(this, 2131230807));
        } else {
            menu.findItem(R.id.media_info_menu_item).setIcon(ContextCompat.getDrawable(this, 2131230814));
            menu.findItem(R.id.media_delete_menu_item).setIcon(ContextCompat.getDrawable(this, 2131230808));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {

        /* Determine the MediaItem associated with the current item */
        MediaItem mediaItem = null;
        if (mediaPager != null && mediaAdapter != null) {
            int currentPosition = mediaPager.getCurrentItem();
            mediaItem = mediaAdapter.getItem(currentPosition);
        }

        switch (item.getItemId()) {
            case R.id.media_delete_menu_item:
                if (mediaItem != null) {
                    java.util.ArrayList<MediaItem> fileUuids = new java.util.ArrayList<>();
                    fileUuids.add(mediaItem);
                    viewModel.saveParticipants(fileUuids);
                }
                return true;
            case R.id.media_info_menu_item:
                if (mediaItem != null) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    MediaInfoFragment fragment = new MediaInfoFragment();
                    Bundle bundle = new Bundle();

                    String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(mediaItem.getDate());
                    String name = mediaItem.getDisplayName();

                    long sizeInt = mediaItem.getSize();
                    String size = Formatter.formatFileSize(PrivateDroidApplication.getContext(), sizeInt);

                    bundle.putString("media_name", name);
                    bundle.putString("media_size", size);
                    bundle.putString("media_date", date);

                    fragment.setArguments(bundle);
                    fragment.show(fragmentManager, "mediaInfoFragment");
                }
                break;
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
