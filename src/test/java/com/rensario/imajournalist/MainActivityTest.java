/*
 * Tests for the main screen and its user search, run under Robolectric against the local API
 * server that Helpers starts. Each test signs in fresh users with unique names, builds activities
 * and pumps the main looper through Helpers.waitUntil until server answers have arrived. The token
 * test briefly routes the app's HTTP traffic through a local recording proxy to see the request
 * bodies. The search test needs the DeviceSearchManager shadow so that the SearchView gets the
 * searchable metadata it needs to query suggestions.
 */
package com.rensario.imajournalist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Services.SearchRecent;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts the server stand-in before the app's ServiceCreator first loads. */
    @Before
    public void startServer() {
        // Calling any Helpers method loads the class, which runs its static block; with a zero
        // wait the condition already holds, so this returns after one 20 ms looper pass.
        Helpers.idleFor(0);
    }

    /** Four tabs whose icons follow the selection, the banner, and the token sent for the signed-in user. */
    @Test
    public void startShowsTabsBannerAndSendsToken() throws Exception {
        FirebaseUser user = Helpers.signIn(Helpers.unique("starter"), Helpers.unique("Startland"));
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        // The proxy must be in place before the activity is built, because the token request is
        // sent during setup.
        HttpServer recorder = recordRequests(sent);
        MainActivity activity;
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The match is on the exact form-encoded body, so field order and values must equal
            // what the app sends.
            String expected = "type=token&user_uid=" + user.getUid() + "&token=" + FirebaseInstanceId.getInstance().getToken();
            Helpers.waitUntil("the token request", () -> sent.contains(expected));
        } finally {
            stopRecording(recorder);
        }

        TabLayout tabs = activity.findViewById(R.id.fragment_tab);
        assertEquals(4, tabs.getTabCount());
        // Tab 0 starts selected, so only its icon is the selected variant and the other three show
        // their unselected icons.
        assertEquals(R.drawable.lent, icon(tabs, 0));
        assertEquals(R.drawable.world_unselected, icon(tabs, 1));
        assertEquals(R.drawable.ic_notifications_none_black_24dp, icon(tabs, 2));
        assertEquals(R.drawable.menu_unselected, icon(tabs, 3));

        tabs.getTabAt(2).view.performClick();
        // Gives the tab listener and the pager time to react before their state is checked.
        Helpers.idleFor(100);
        assertEquals(R.drawable.ic_notifications_active_black_24dp, icon(tabs, 2));
        assertEquals(R.drawable.lent_unselected, icon(tabs, 0));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.main_pager)).getCurrentItem());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    /** Suggestions from the server, SearchUsers with the matches and the saved query, profiles on a tap. */
    @Test
    @Config(shadows = DeviceSearchManager.class)
    public void searchSuggestsListsAndOpensProfiles() throws Exception {
        // A fresh prefix means only the two users signed in below match it, which the counts of 2
        // further down depend on.
        String prefix = Helpers.unique("seek");
        FirebaseUser other = Helpers.signIn(prefix + "bob", "Searchland");
        Helpers.signIn(prefix + "me", "Searchland");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The search box is the action view of the toolbar menu's search item, so the menu must
        // already be inflated by setup.
        SearchView searchView = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        // The menu's setup may ask for the empty query; its answer must not land after the typed one.
        Helpers.idleFor(500);
        AutoCompleteTextView box = searchView.findViewById(R.id.search_src_text);

        box.setText(prefix);
        // Typing the prefix starts a suggestion query; the wait ends only when both matching users
        // are in the adapter.
        Helpers.waitUntil("suggestions", () -> searchView.getSuggestionsAdapter().getCount() == 2);
        List<String> names = new ArrayList<>();
        Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        assertTrue(names.containsAll(List.of(prefix + "bob", prefix + "me")));

        int picked = names.indexOf(prefix + "bob");
        // Tapping a suggestion is simulated by calling the listener directly, with the row's index
        // as both position and id and no parent or view.
        box.getOnItemClickListener().onItemClick(null, null, picked, picked);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName(main, SearchUsers.class), search.getComponent());
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals(prefix + "bob", search.getStringExtra(SearchManager.QUERY));

        // Submitting the typed prefix must start a second SearchUsers intent carrying the prefix
        // itself rather than a picked name.
        searchView.setQuery(prefix, true);
        search = shadowOf(main).getNextStartedActivity();
        assertEquals(prefix, search.getStringExtra(SearchManager.QUERY));

        SearchUsers results = Robolectric.buildActivity(SearchUsers.class, search).setup().get();
        RecyclerView list = results.findViewById(R.id.search_users_list);
        // Both counts are needed: the adapter may hold the items before the rows are laid out, and
        // the loop below clicks on laid-out rows.
        Helpers.waitUntil("results", () -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        Helpers.waitUntil("the saved query", () -> recentQueries(results).contains(prefix));

        // Row order is not fixed, so each row's shown texts decide which profile activity it
        // should open.
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            row.performClick();
            Intent profile = shadowOf(results).getNextStartedActivity();
            if (Helpers.texts(row).contains(prefix + "me")) {
                assertEquals(AccountActivity.class.getName(), profile.getComponent().getClassName());
            } else {
                assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
                assertEquals(other.getUid(), profile.getStringExtra("uid"));
            }
        }
    }

    /**
     * Reads the recent-search provider's suggestions table; a null cursor gives an empty list, and
     * try-with-resources closes a real one.
     */
    private static List<String> recentQueries(Context context) {
        List<String> queries = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(Uri.parse("content://" + SearchRecent.AUTHORITY + "/suggestions"),
                null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                queries.add(c.getString(c.getColumnIndex("query")));
            }
        }
        return queries;
    }

    private static int icon(TabLayout tabs, int position) {
        ImageView view = (ImageView) tabs.getTabAt(position).getCustomView();
        // The shadow records the resource id the drawable was loaded from, which lets the
        // assertions compare against R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Routes the app's requests through a proxy on this machine that records their bodies and passes them on. */
    private static HttpServer recordRequests(List<String> bodies) throws Exception {
        // Port 0 lets the system pick a free port, read back below for the proxy settings.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            bodies.add(new String(body, StandardCharsets.UTF_8));
            // A proxied request carries an absolute URI, so it converts to a URL; NO_PROXY keeps
            // the forwarded call from looping back through the system proxy properties.
            HttpURLConnection out = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
            out.setRequestMethod(exchange.getRequestMethod());
            out.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
            out.setDoOutput(body.length > 0);
            if (body.length > 0) {
                out.getOutputStream().write(body);
            }
            // Asking for the code sends the request; codes of 400 and above carry their body on
            // the error stream.
            int code = out.getResponseCode();
            byte[] answer;
            try (InputStream in = code < 400 ? out.getInputStream() : out.getErrorStream()) {
                answer = in.readAllBytes();
            }
            exchange.getResponseHeaders().set("Content-Type", out.getContentType());
            exchange.sendResponseHeaders(code, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        proxy.start();
        // Routing happens after start so the real port is known; route also clears pooled
        // connections so the next request opens one through the proxy.
        Helpers.route("127.0.0.1", String.valueOf(proxy.getAddress().getPort()));
        return proxy;
    }

    private static void stopRecording(HttpServer proxy) throws Exception {
        // Routing is cleared before stopping, so no new request is sent to a closed port; stop(0)
        // does not wait for exchanges to finish.
        Helpers.route(null, null);
        proxy.stop(0);
    }

    /** The searchable activity's metadata, as a device's SearchManager reads it from the manifest. */
    @Implements(SearchManager.class)
    public static class DeviceSearchManager extends ShadowSearchManager {
        /**
         * Reads the activity's searchable metadata from the manifest; an unregistered component
         * yields null.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) {
            Context context = RuntimeEnvironment.getApplication();
            try {
                return SearchableInfo.getActivityMetaData(context,
                        context.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA), 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }
}
