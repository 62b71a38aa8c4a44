/*
 * Shows the signed-in user's saved posts in a paged list backed by the shared list field and
 * PostsAdapter, with a banner ad loaded above it. getNews asks the server for the page starting at
 * start. The scroll listener advances start and end by 25 when the adapter reports the end and the
 * last page came back full, while a swipe clears everything and reloads from zero. The adapter's
 * removal callback drops a post and shrinks end. Two image-and-text pairs switch between an
 * empty-list state and a no-connection state.
 */
package com.rensario.imajournalist;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rensario.imajournalist.Adapters.PostsAdapter;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Models.NewsModel;
import com.rensario.imajournalist.Tasks.OnRemovedListener;

import im.ene.toro.CacheManager;
import im.ene.toro.widget.Container;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SavedPostsActivity extends AppCompatActivity {

    private PostsAdapter adapter;
    private List<NewsModel> list = new ArrayList<>();
    /**
     * Read when the activity is constructed, so a user must already be signed in; getNews calls
     * getUid on it.
     */
    private FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    private ImageView empty_image, not_image;
    private TextView empty_text, not_text;
    /**
     * start is the offset sent to the server; end is how many posts the list should hold once the
     * current page is in. Both begin at the first 25-post page.
     */
    private int start = 0, end = 25;
    private ProgressBar saved_progress;
    private SwipeRefreshLayout swipe;

    private Api api = ServiceCreator.CreateService(Api.class);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_posts);

        MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000");
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        Toolbar toolbar = findViewById(R.id.saved_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Assigned before the first getNews call below, which sets its refreshing state.
        swipe = findViewById(R.id.swipe_saved);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing and notifying first keeps the adapter from showing stale rows while
                // page zero reloads.
                list.clear();
                adapter.notifyDataSetChanged();
                start = 0;
                end = 25;
                getNews();
            }
        });

        empty_image = findViewById(R.id.saved_empty_image);
        empty_text = findViewById(R.id.saved_empty_text);
        not_image = findViewById(R.id.no_connection_saved);
        not_text = findViewById(R.id.no_connect_saved_text);
        saved_progress = findViewById(R.id.saved_progress);

        adapter = new PostsAdapter(list, this);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        Container container = findViewById(R.id.saved_recycler);
        container.setCacheManager(CacheManager.DEFAULT);
        // The adapter is attached before the first getNews, so posts from that response are drawn
        // as they arrive.
        container.setAdapter(adapter);
        container.setLayoutManager(manager);

        getNews();

        container.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // More is fetched only after a full page: after a first page of 25, start becomes
                // 25 and end 50; if the next page brings 10, list.size() is 35, not 50, so no
                // further requests follow.
                if (adapter.isEnd() && list.size() == end) {
                    // Cleared before loading so repeated scroll events do not trigger again until
                    // the adapter marks the end once more.
                    adapter.setEnd(false);
                    start = end;
                    end += 25;
                    getNews();
                }
            }
        });

        adapter.addOnRemovedListener(new OnRemovedListener() {
            @Override
            public void onRemoved(String newsUid) {
                // The matching post is removed and the adapter is notified by its position. The
                // server's later pages move up by one, so end shrinks with the list. If that
                // leaves the list empty, the empty-state views replace any no-connection views.
                for(int i = 0; i < list.size(); i++) {
                    // Example: with 25 posts loaded, removing one leaves 24 posts and end 24, so a
                    // further page would start at offset 24.
                    if(list.get(i).getUid().equals(newsUid)) {
                        list.remove(i);
                        adapter.notifyItemRemoved(i);
                        end--;

                        if(list.size() == 0) {
                            empty_image.setVisibility(View.VISIBLE);
                            empty_text.setVisibility(View.VISIBLE);
                            not_image.setVisibility(View.GONE);
                            not_text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    void getNews() {
        swipe.setRefreshing(true);
        // Only start goes to the server as the offset; end is kept locally to decide when to fetch
        // more.
        api.getWorldNews(user.getUid(), start, "savedPosts").enqueue(new Callback<List<NewsModel>>() {
            @Override
            public void onResponse(Call<List<NewsModel>> call, Response<List<NewsModel>> response) {
                // A non-2xx reply just stops the spinner and leaves every state view as it was.
                if (!response.isSuccessful()) {
                    swipe.setRefreshing(false);
                    return;
                } else {
                    // An empty first page shows the empty-state views and hides the no-connection
                    // views; an empty later page leaves the list as it is.
                    if (response.body().size() <= 0 && list.isEmpty()) {
                        empty_image.setVisibility(View.VISIBLE);
                        empty_text.setVisibility(View.VISIBLE);
                        not_image.setVisibility(View.GONE);
                        not_text.setVisibility(View.GONE);
                    } else {
                        not_text.setVisibility(View.GONE);
                        not_image.setVisibility(View.GONE);
                        empty_image.setVisibility(View.GONE);
                        empty_text.setVisibility(View.GONE);
                        // Each model is appended after the posts already loaded, so pages stack in
                        // the order they arrive.
                        for (NewsModel model : response.body()) {
                            list.add(model);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                swipe.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<List<NewsModel>> call, Throwable t) {
                // Failure shows the no-connection views even when earlier pages are still listed.
                not_image.setVisibility(View.VISIBLE);
                not_text.setVisibility(View.VISIBLE);
                empty_image.setVisibility(View.GONE);
                empty_text.setVisibility(View.GONE);

                swipe.setRefreshing(false);
            }
        });
    }

    /**
     * The toolbar's up arrow acts as the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
