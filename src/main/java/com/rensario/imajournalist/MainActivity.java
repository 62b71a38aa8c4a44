/*
 * Sets up the main screen: it sends this device's Firebase messaging token to the backend for a
 * signed-in user, loads a banner ad, and builds a four-page pager whose tab icons switch between
 * an unselected and a selected drawable. The options menu adds a search view that asks the backend
 * for username suggestions on every text change and shows them through a cursor built from each
 * reply. The single api field serves both the token upload and the suggestion requests.
 */
package com.rensario.imajournalist;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.rensario.imajournalist.Adapters.FragmentAdapter;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Models.PeopleModel;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {
    private ViewPager pager;
    private FragmentAdapter adapter;

    /**
     * Service proxy built from the Api interface; getAndSendToken and the suggestion callback in
     * onCreateOptionsMenu both send their requests through it.
     */
    private Api api = ServiceCreator.CreateService(Api.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_main);

        // The token request is asynchronous, so its result arrives only after onCreate has
        // returned.
        getAndSendToken();

        // Ads are initialized before the banner's request is loaded below.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar has to be the support action bar so that onCreateOptionsMenu inflates the
        // search menu into it.
        setSupportActionBar(toolbar);

        // First four entries are the unselected tab icons, the next four the selected ones
        final List<Integer> icons = new ArrayList<>();
        icons.add(R.drawable.lent_unselected);
        icons.add(R.drawable.world_unselected);
        icons.add(R.drawable.ic_notifications_none_black_24dp);
        icons.add(R.drawable.menu_unselected);
        icons.add(R.drawable.lent);
        icons.add(R.drawable.world);
        icons.add(R.drawable.ic_notifications_active_black_24dp);
        icons.add(R.drawable.menu);


        pager = findViewById(R.id.main_pager);
        TabLayout tab = findViewById(R.id.fragment_tab);
        // setupWithViewPager makes the tab layout create one tab per adapter page, so the tabs
        // exist only after the fragments below are added and notifyDataSetChanged runs; the icon
        // loop further down depends on that.
        tab.setupWithViewPager(pager);

        adapter = new FragmentAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        // Page order is main, world, notifications, menu, which matches the order of the icon
        // pairs in the icons list.
        MainFragment mainFragment = new MainFragment();
        adapter.addFragment(mainFragment);
        // Each notifyDataSetChanged makes the pager, and through it the tab layout, pick up the
        // new page count.
        adapter.notifyDataSetChanged();
        WorldNewsFragment worldNewsFragment = new WorldNewsFragment();
        adapter.addFragment(worldNewsFragment);
        adapter.notifyDataSetChanged();
        NotificationsFragment notificationsFragment = new NotificationsFragment();
        adapter.addFragment(notificationsFragment);
        adapter.notifyDataSetChanged();
        MenuFragment menuFragment = new MenuFragment();
        adapter.addFragment(menuFragment);
        adapter.notifyDataSetChanged();

        // The listener casts each tab's custom view to ImageView, so it relies on the loop below
        // having given every tab an ImageView.
        tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tabs) {
                ImageView imageView =(ImageView) tabs.getCustomView();
                // Position p gets the selected icon at p+4; selecting tab 2, notifications, loads
                // index 6, the active bell.
                imageView.setImageResource(icons.get(tabs.getPosition()+4));
                tabs.setCustomView(imageView);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tabs) {
                ImageView imageView =(ImageView) tabs.getCustomView();
                // Position p gets its unselected icon at index p, so leaving tab 1 shows
                // world_unselected again.
                imageView.setImageResource(icons.get(tabs.getPosition()));
                tabs.setCustomView(imageView);

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // With the four pages added above, i runs from 0 to 3, so every tab starts with an icon
        // from the unselected half of the list.
        for (int i=0;i<tab.getTabCount();i++){
            ImageView im = new ImageView(this);
            im.setPadding(10,10,10,10);
            im.setImageResource(icons.get(i));
            tab.getTabAt(i).setCustomView(im);
        }

        // Tab 0 was already selected before it had a custom view, so no listener call has given it
        // its selected icon; index 4 is set directly here.
        ImageView image = (ImageView)tab.getTabAt(0).getCustomView();
        image.setImageResource(icons.get(4));
        tab.getTabAt(0).setCustomView(image);
    }

    /**
     * Fetches the instance ID token asynchronously and posts it with the user's uid under the
     * "token" action, but only when a Firebase user is signed in; both the response and the
     * failure are ignored.
     */
    private void getAndSendToken(){
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String token = instanceIdResult.getToken();

                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                if(user!=null){
                    api.insertToken("token",user.getUid(),token).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }
                    });
                }


            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        // Reaches the query EditText inside the SearchView so that its text color can be set.
        EditText editText = searchView.findViewById(R.id.search_src_text);
        editText.setTextColor(getResources().getColor(R.color.white));

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // Usernames from the latest reply, in cursor-row order; the click listener reads this list
        // by position.
        final List<String> suggestions = new ArrayList<>();

        // The adapter starts with a null cursor and maps the suggestion text column onto text1 of
        // a one-line list item; the flag value 0 turns off automatic requery.
        final CursorAdapter suggestionAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1,
                null,
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1},
                new int[]{android.R.id.text1},
                0);

        searchView.setSuggestionsAdapter(suggestionAdapter);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {

                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // The position indexes both the cursor row and this list because the rows are
                // built from the list in order; setQuery with submit set to true sends the chosen
                // username as a search.
                searchView.setQuery(suggestions.get(position),true);
                searchView.clearFocus();

                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Returning false leaves submission to the SearchView's default handling, which
                // uses the searchable info set below.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {


                // A request goes out on every text change, including a change to empty text; the
                // last reply to arrive fills the list, whatever order the requests were sent in.
                api.getUserSearchSuggests("userSearchSuggest",newText).enqueue(new Callback<List<PeopleModel>>() {
                    @Override
                    public void onResponse(Call<List<PeopleModel>> call, Response<List<PeopleModel>> response) {
                        // A null body leaves the previous suggestions in place.
                        if(response.body()==null){
                            return;
                        }

                        // The list is cleared and refilled so that it mirrors only this reply.
                        suggestions.clear();
                        suggestionAdapter.notifyDataSetChanged();

                        for (int i=0;i<response.body().size();i++){
                            suggestions.add(response.body().get(i).getUsername());
                            suggestionAdapter.notifyDataSetChanged();
                        }

                        // CursorAdapter needs an "_id" column; row i is (i, username, username),
                        // so the usernames "ann" and "bo" give the rows (0, ann, ann) and (1, bo,
                        // bo).
                        String[] columns = {"_id",SearchManager.SUGGEST_COLUMN_TEXT_1,SearchManager.SUGGEST_COLUMN_INTENT_DATA};
                        MatrixCursor cursor = new MatrixCursor(columns);

                        for (int i=0;i<suggestions.size();i++){
                            cursor.addRow(new String[]{
                                    Integer.toString(i),
                                    suggestions.get(i),
                                    suggestions.get(i)
                            });
                        }
                        // changeCursor swaps in the new cursor and closes the old one.
                        suggestionAdapter.changeCursor(cursor);
                    }

                    @Override
                    public void onFailure(Call<List<PeopleModel>> call, Throwable t) {

                    }
                });

                return true;
            }
        });
        // Takes the searchable configuration from SearchUsers' metadata, so submitted queries are
        // delivered to that activity.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this,SearchUsers.class)));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
