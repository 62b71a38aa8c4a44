package com.rensario.imajournalist;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Models.NewsModel;
import com.rensario.imajournalist.Models.UserModel;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/** Helpers shared by the tests and the start: the server stand-in, waiting for callbacks, screen texts. */
public final class Helpers {

    static {
        // Before ServiceCreator loads, so that the app talks to the server stand-in on this machine.
        ApiServer.start();
    }

    private Helpers() {
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for answers that may or may not come. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil("time", () -> System.currentTimeMillis() >= end);
    }

    /** The texts of the shown TextViews under root, one a line. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Creates an account, signs it in and records the user on the server, as RegisterActivity does. */
    public static FirebaseUser signIn(String username, String country) throws IOException {
        FirebaseAuth.getInstance().signOut();
        String email = username.toLowerCase() + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        waitUntil("sign-in", () -> FirebaseAuth.getInstance().getCurrentUser() != null);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        UserModel model = new UserModel();
        model.setUid(user.getUid());
        model.setUsername(username);
        model.setEmail(email);
        model.setLocation(country);
        model.setUser_image("null");
        model.setImage_back("null");
        model.setPhone("null");
        model.setWork("null");
        ServiceCreator.CreateService(Api.class).insertNewUser(model).execute();
        return user;
    }

    /** Stores a text post of the user's on the server and returns it. */
    public static NewsModel post(FirebaseUser user, String text, String country) throws IOException {
        NewsModel model = new NewsModel();
        model.setUid(UUID.randomUUID().toString());
        model.setUser_uid(user.getUid());
        model.setText(text);
        model.setImage("null");
        model.setVideo("null");
        model.setLocation(country);
        model.setTimestamp(System.currentTimeMillis());
        ServiceCreator.CreateService(Api.class).insertNews(model).execute();
        return model;
    }

    /** A name that no other test uses: the server and the sign-in stand-in keep data for the whole run. */
    public static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Sends the app's requests through the given proxy (none when host is null), as a device's network settings do. */
    public static void route(String host, String port) throws Exception {
        if (host == null) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        } else {
            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", port);
            System.setProperty("http.nonProxyHosts", "");
        }
        ConnectionPool pool = client().connectionPool();
        Helpers.waitUntil("no kept connections", () -> {
            pool.evictAll();
            return pool.connectionCount() == 0;
        });
    }

    /** The app's HTTP client, inside ServiceCreator's Retrofit. */
    static OkHttpClient client() throws ReflectiveOperationException {
        Field field = ServiceCreator.class.getDeclaredField("retrofit");
        field.setAccessible(true);
        return (OkHttpClient) ((Retrofit) field.get(null)).callFactory();
    }
}
