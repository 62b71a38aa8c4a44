/*
 * Shows the menu tab: a signed-out block with register and login entries, or a signed-in block
 * with the user's name and photo, plus entries for profile, follows, saved posts, country and
 * sign-out. onViewCreated binds the views and click listeners, onResume calls initializeMenu to
 * pick the visible block from the current Firebase user, and onClick dispatches on the clicked
 * view's id. Picking a country stores it in the "first" preferences under "Country" and, for a
 * signed-in user, sends it to the backend. Sign-out first removes this device's token on the
 * backend and signs out of Firebase only after that succeeds.
 */
package com.rensario.imajournalist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MenuFragment extends Fragment implements View.OnClickListener{
    private RelativeLayout register_menu,login_menu,profile,exit_menu,change_c,follow_menu,menu_saveds;
    private TextView menu_username;
    private ImageView exit_image,register,login,change_country,follows,profile_image,saved;
    private ProgressBar exit_progress;
    /**
     * Latest spinner pick; onItemSelected writes it and the dialog's OK button stores and sends
     * it.
     */
    private String country;

    private LinearLayout not_logged,logged_in;

    private Api api = ServiceCreator.CreateService(Api.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        return  view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        exit_progress = view.findViewById(R.id.exit_progress);

        register_menu = view.findViewById(R.id.register_menu);
        exit_menu = view.findViewById(R.id.exit);

        register_menu.setOnClickListener(this);
        exit_menu.setOnClickListener(this);

        login_menu = view.findViewById(R.id.login_menu);
        profile = view.findViewById(R.id.profile);

        profile.setOnClickListener(this);
        login_menu.setOnClickListener(this);

        not_logged = view.findViewById(R.id.not_logged_in);
        logged_in = view.findViewById(R.id.logged_in);

        register = view.findViewById(R.id.register);
        login = view.findViewById(R.id.login_menu_image);
        change_country = view.findViewById(R.id.change_country_image);
        change_c = view.findViewById(R.id.change_country);
        change_c.setOnClickListener(this);

        follows = view.findViewById(R.id.follows_image);
        saved = view.findViewById(R.id.saved_image);
        exit_image = view.findViewById(R.id.exit_image);
        follow_menu = view.findViewById(R.id.menu_follows);
        follow_menu.setOnClickListener(this);
        menu_saveds = view.findViewById(R.id.menu_saveds);
        menu_saveds.setOnClickListener(this);
        menu_username = view.findViewById(R.id.username_menu);

        profile_image = view.findViewById(R.id.profile_image);

        // Glide is given the application context, so these loads are tied to the app rather than
        // to this fragment's lifecycle.
        Glide.with(getContext().getApplicationContext()).load(R.drawable.register).into(register);
        Glide.with(getContext().getApplicationContext()).load(R.drawable.login).into(login);
        Glide.with(getContext().getApplicationContext()).load(R.drawable.change_country).into(change_country);
        Glide.with(getContext().getApplicationContext()).load(R.drawable.follow).into(follows);
        Glide.with(getContext().getApplicationContext()).load(R.drawable.bookmarks).into(saved);
        Glide.with(getContext().getApplicationContext()).load(R.drawable.exit).into(exit_image);
    }

    /**
     * Switches between the signed-in and signed-out blocks based on the current Firebase user;
     * onResume and the sign-out callback call it.
     */
    private void initializeMenu(){
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();

        if(user!=null){
            not_logged.setVisibility(View.GONE);
            logged_in.setVisibility(View.VISIBLE);

            menu_username.setText(user.getDisplayName());

            // Loads the user's photo URL with a circle crop and a gray placeholder; each apply
            // merges its options into the same request.
            Glide.with(getContext().getApplicationContext()).load(user.getPhotoUrl()).apply(new RequestOptions().circleCrop())
                    .apply(new RequestOptions().placeholder(R.color.gray700)).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)).into(profile_image);

        }else {
            not_logged.setVisibility(View.VISIBLE);
            logged_in.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning from another activity shows any sign-in or sign-out
        // that happened there.
        initializeMenu();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.register_menu:
                getContext().startActivity(new Intent(getContext(),RegisterActivity.class));
                break;

            case R.id.menu_follows:
                startActivity(new Intent(getContext(),FollowActivity.class));
                break;

            case R.id.menu_saveds:
                startActivity(new Intent(getContext(),SavedPostsActivity.class));
                break;

            case R.id.login_menu:
                getContext().startActivity(new Intent(getContext(),LoginActivity.class));
                break;

            case R.id.change_country:
                // Builds the country dialog from country_layout, with a spinner over the countryes
                // string array.
                AlertDialog.Builder dialog = new  AlertDialog.Builder(getContext());

                dialog.setTitle(R.string.select_country);

                View view = getLayoutInflater().inflate(R.layout.country_layout,null);

                dialog.setView(view);

                AppCompatSpinner spinner = view.findViewById(R.id.ch_country_spin);

                String[] countryArray = getResources().getStringArray(R.array.countryes);

                ArrayList<String> arrayList = new ArrayList<>(Arrays.asList(countryArray));
                ArrayAdapter adapter = new ArrayAdapter(getContext(),android.R.layout.simple_spinner_item,arrayList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);

                // Preselects the stored country; getIndexOfLocation returns -1 when nothing stored
                // matches.
                spinner.setSelection(getIndexOfLocation(arrayList));


                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        country = parent.getSelectedItem().toString();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                dialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes to the same "first" file that getIndexOfLocation reads, so the
                        // next dialog preselects this choice; apply saves asynchronously.
                        SharedPreferences preferences = getContext().getSharedPreferences("first", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("Country",country);
                        editor.apply();

                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                        if(user!=null){
                            // The backend is updated only for a signed-in user, and its reply is
                            // ignored.
                            api.changeLocation("changeLocation",user.getUid(),country).enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {

                                }
                            });
                        }

                    }
                }).show();

                break;

            case R.id.profile:
                startActivity(new Intent(getContext(),AccountActivity.class));
                break;

            case R.id.exit:
                // The progress bar is hidden again only in the branch below where the backend
                // answers "Success".
                exit_progress.setVisibility(View.VISIBLE);

                final FirebaseAuth auth = FirebaseAuth.getInstance();

                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                if(user!=null){
                    // The token is fetched again because the backend removes the entry by token,
                    // not by uid.
                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            String token = instanceIdResult.getToken();

                            // The user is checked again because the token task completes later.
                            if(FirebaseAuth.getInstance().getCurrentUser()!=null){
                                    api.removeToken("removeToken",token).enqueue(new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            try {
                                                // Sign-out happens only for a 2xx reply whose body
                                                // text is exactly "Success"; reading the body can
                                                // throw IOException, which is caught and leaves the
                                                // user signed in.
                                                if(response.isSuccessful() && response.body().string().equals("Success")){
                                                    exit_progress.setVisibility(View.GONE);
                                                    auth.signOut();
                                                    // Called after signOut so that the menu switches to
                                                    // the signed-out block.
                                                    initializeMenu();
                                                }
                                            } catch (IOException e) {

                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                                        }
                                    });

                            }

                        }
                    });

                }

                break;

        }

    }

    /**
     * Linear scan that returns the last index whose entry equals the stored country; it returns 3
     * when element 3 matches, and -1 when the default "none" or any value not in the list is
     * stored.
     */
    private int getIndexOfLocation(ArrayList<String> countryArray){
        SharedPreferences preferences = getContext().getSharedPreferences("first", Context.MODE_PRIVATE);
        String locationInShared = preferences.getString("Country","none");

        int index = -1;

        for (int i=0;i<countryArray.size();i++){

            if (locationInShared.equals(countryArray.get(i))){
                index = i;
            }
        }

        return index;
    }
}
