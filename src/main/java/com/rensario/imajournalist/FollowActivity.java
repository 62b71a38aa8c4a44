/*
 * Shows a paged list of people in a RecyclerView through PeopleAdapter. onCreate sets up the
 * toolbar and the list and asks for the first page. Each later page is requested when the list
 * cannot scroll further down, and every reply is appended to the shared list. Requests use the uid
 * of the Firebase user read once, when the activity object is built.
 */
package com.rensario.imajournalist;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rensario.imajournalist.Adapters.PeopleAdapter;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Models.PeopleModel;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The people the signed-in user follows, loaded 25 at a time.
 */
public class FollowActivity extends AppCompatActivity {

    /**
     * The same list object backs the adapter, so appending to it and notifying is all a new page
     * needs.
     */
    private List<PeopleModel> list = new ArrayList<>();
    private PeopleAdapter adapter = new PeopleAdapter(list);
    private FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    private Api api = ServiceCreator.CreateService(Api.class);
    /**
     * start is the offset sent to the server; end is the list size once the current page is full.
     */
    private int start = 0, end = 25;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow);

        Toolbar toolbar = findViewById(R.id.follow_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is not null here because the toolbar was just set as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        RecyclerView recyclerView = findViewById(R.id.follow_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only a full last page means more may exist. end moves on before the request,
                // so further scroll events do not ask for the same page again.
                if (!recyclerView.canScrollVertically(1) && list.size() == end) {
                    // Example: the first page fills the list to 25, so start becomes 25, end
                    // becomes 50 and offset 25 is requested; if that page brings 10, the size is
                    // 35, never 50, and loading stops.
                    start = end;
                    end += 25;
                    getFollows();
                }
            }
        });

        getFollows();
    }

    private void getFollows() {
        api.getFollowers("followers", user.getUid(), start).enqueue(new Callback<List<PeopleModel>>() {
            @Override
            public void onResponse(Call<List<PeopleModel>> call, Response<List<PeopleModel>> response) {
                // A reply without a body adds nothing; end has already moved, so the size can no
                // longer equal it and paging stops.
                if (response.body() == null) {
                    return;
                }
                list.addAll(response.body());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<List<PeopleModel>> call, Throwable t) {
                // A failed request has also moved end already, so scrolling does not ask for that
                // page again.
                Toast.makeText(FollowActivity.this, R.string.no_connect_text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back button.
        onBackPressed();
        return true;
    }
}
