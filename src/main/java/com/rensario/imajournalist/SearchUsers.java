package com.rensario.imajournalist;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensario.imajournalist.Adapters.PeopleAdapter;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Models.PeopleModel;
import com.rensario.imajournalist.Services.SearchRecent;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * MainActivity's searchable activity: lists the users matching the submitted query and keeps the
 * query in the recent searches.
 */
public class SearchUsers extends AppCompatActivity {

    private List<PeopleModel> list = new ArrayList<>();
    private PeopleAdapter adapter = new PeopleAdapter(list);
    private Api api = ServiceCreator.CreateService(Api.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_users);

        Toolbar toolbar = findViewById(R.id.search_users_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        RecyclerView recyclerView = findViewById(R.id.search_users_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        search(getIntent());
    }

    /**
     * The activity is singleTop, so a new search from its own toolbar arrives here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        search(intent);
    }

    private void search(Intent intent) {
        if (!Intent.ACTION_SEARCH.equals(intent.getAction())) {
            return;
        }
        String query = intent.getStringExtra(SearchManager.QUERY);
        new SearchRecentSuggestions(this, SearchRecent.AUTHORITY, SearchRecent.MODE).saveRecentQuery(query, null);
        getSupportActionBar().setTitle(query);

        api.getUserSearchSuggests("userSearchSuggest", query).enqueue(new Callback<List<PeopleModel>>() {
            @Override
            public void onResponse(Call<List<PeopleModel>> call, Response<List<PeopleModel>> response) {
                if (response.body() == null) {
                    return;
                }
                list.clear();
                list.addAll(response.body());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<List<PeopleModel>> call, Throwable t) {
                Toast.makeText(SearchUsers.this, R.string.no_connect_text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
