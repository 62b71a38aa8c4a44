/*
 * Shows a paged, pull-to-refresh list of world news in a video-capable recycler. start is the
 * offset sent to the server and end the list size expected once the current page has arrived, both
 * stepped by 25; the first load, the swipe handler and the scroll handler each set them and then
 * call getNews. getNews appends each returned item to the list the adapter shares and switches
 * between the empty-state and no-connection views. The request carries the user id only when
 * someone is signed in.
 */
package com.rensario.imajournalist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rensario.imajournalist.Adapters.PostsAdapter;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Models.NewsModel;

import im.ene.toro.CacheManager;
import im.ene.toro.widget.Container;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WorldNewsFragment extends Fragment {

    private SwipeRefreshLayout swipe_world;
    private ImageView empty_image,not_image;
    private TextView empty_text,not_text;
    private PostsAdapter adapter;
    /**
     * Owned here and handed to the adapter, which renders this same instance, so every change to
     * it is followed by a notify call.
     */
    private List<NewsModel> list = new ArrayList<>();
    /**
     * Offset of the next page to request; end is the list size that means the last requested page
     * came back full.
     */
    private int start = 0;
    private int end = 25;
    private FirebaseUser user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_worldnews,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipe_world = view.findViewById(R.id.swipe_world);
        empty_image = view.findViewById(R.id.world_empty_image);
        empty_text = view.findViewById(R.id.world_empty_text);
        not_image = view.findViewById(R.id.no_connection_world);
        not_text = view.findViewById(R.id.no_connect_world_text);
        adapter = new PostsAdapter(list,getContext());
        user = FirebaseAuth.getInstance().getCurrentUser();
        Container world_recycler = view.findViewById(R.id.world_recycler);
        // Toro's default cache manager lets the container keep playback state for its video items.
        world_recycler.setCacheManager(CacheManager.DEFAULT);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        world_recycler.setLayoutManager(linearLayoutManager);
        world_recycler.setAdapter(adapter);

        swipe_world.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is cleared and the adapter notified before paging is reset, so old rows
                // disappear at once; setEnd(false) resets the flag the scroll handler checks.
                list.clear();
                adapter.notifyDataSetChanged();
                adapter.setEnd(false);
                start = 0;
                end = 25;
                getNews();
            }
        });


        // The first load repeats the refresh reset except for setEnd, then fetches the first page.
        list.clear();
        adapter.notifyDataSetChanged();
        start = 0;
        end = 25;
        getNews();


        world_recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load the next page once the adapter reached the end of a full page
                if (adapter.isEnd() && list.size() == end){
                    // Example: a full first page leaves 25 items, so start becomes 25 and end 50;
                    // a first page of 20 leaves 20 items, size never equals end, and no further
                    // page is requested.
                    start = end;
                    end += 25;

                    // Resetting the flag makes this branch wait until the adapter sets it again
                    // before another page can be requested.
                    adapter.setEnd(false);

                    getNews();
                }
            }
        });

    }

    private void getNews() {
        // Re-read on every call, so a sign-in or sign-out since the view was created picks the
        // matching request below.
        user = FirebaseAuth.getInstance().getCurrentUser();
        // The spinner is turned off in each callback path below: success, non-2xx response or
        // failure.
        swipe_world.setRefreshing(true);
        Api api = ServiceCreator.CreateService(Api.class);
        if (user != null){
            // Only the uid, the offset and the category are sent; no page size goes with the
            // request.
            api.getWorldNews(user.getUid(), start,"world").enqueue(new Callback<List<NewsModel>>() {
                @Override
                public void onResponse(Call<List<NewsModel>> call, Response<List<NewsModel>> response) {
                    // A non-2xx response stops the spinner and returns here, leaving the list and
                    // the empty and no-connection views as they were.
                    if (!response.isSuccessful()){
                        swipe_world.setRefreshing(false);
                        return;
                    }
                    // An empty page shows the empty-state views only when no earlier page is
                    // in the list.
                    if (response.body().size() > 0 || list.size() > 0){
                        not_image.setVisibility(View.GONE);
                        not_text.setVisibility(View.GONE);
                        empty_text.setVisibility(View.GONE);
                        empty_image.setVisibility(View.GONE);
                    }else {
                        not_image.setVisibility(View.GONE);
                        not_text.setVisibility(View.GONE);
                        empty_text.setVisibility(View.VISIBLE);
                        empty_image.setVisibility(View.VISIBLE);
                    }

                    // Items are appended, never replaced, so pages accumulate in the order they
                    // arrive; the adapter is notified after each single item.
                    for (NewsModel model : response.body()){
                        list.add(model);
                        adapter.notifyDataSetChanged();
                    }
                    swipe_world.setRefreshing(false);
                }

                @Override
                public void onFailure(Call<List<NewsModel>> call, Throwable t) {
                    // A failed call shows the no-connection views and hides the empty-state ones,
                    // but keeps whatever the list already holds.
                    swipe_world.setRefreshing(false);
                    not_image.setVisibility(View.VISIBLE);
                    not_text.setVisibility(View.VISIBLE);
                    empty_text.setVisibility(View.GONE);
                    empty_image.setVisibility(View.GONE);
                }
            });
        }else {
            // Same request without a uid for when nobody is signed in; its callbacks handle
            // responses exactly as the signed-in branch does.
            api.getWorldNews(start,"world").enqueue(new Callback<List<NewsModel>>() {
                @Override
                public void onResponse(Call<List<NewsModel>> call, Response<List<NewsModel>> response) {
                    if (!response.isSuccessful()){
                        swipe_world.setRefreshing(false);
                        return;
                    }
                    if (response.body().size() > 0 || list.size() > 0){
                        not_image.setVisibility(View.GONE);
                        not_text.setVisibility(View.GONE);
                        empty_text.setVisibility(View.GONE);
                        empty_image.setVisibility(View.GONE);
                    }else {
                        not_image.setVisibility(View.GONE);
                        not_text.setVisibility(View.GONE);
                        empty_text.setVisibility(View.VISIBLE);
                        empty_image.setVisibility(View.VISIBLE);
                    }

                    for (NewsModel model : response.body()){
                        list.add(model);
                        adapter.notifyDataSetChanged();
                    }
                    swipe_world.setRefreshing(false);
                }

                @Override
                public void onFailure(Call<List<NewsModel>> call, Throwable t) {
                    swipe_world.setRefreshing(false);
                    not_image.setVisibility(View.VISIBLE);
                    not_text.setVisibility(View.VISIBLE);
                    empty_text.setVisibility(View.GONE);
                    empty_image.setVisibility(View.GONE);
                }
            });
        }

    }
}
