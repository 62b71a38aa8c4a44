/*
 * Shows the signed-in user's profile screen: header images, a name, an info popup and a paged feed
 * of the user's own posts. onCreate binds the views and then starts two independent requests:
 * LoadUser fetches the profile record, and getFeed fetches the first page of posts into the shared
 * list. A scroll listener then advances start and end to pull later pages. Tapping an image or its
 * button opens a gallery picker, and onActivityResult passes the pick to the cropper. The cropped
 * file is shown at once, uploaded to Firebase Storage, and its download URL is sent to the
 * backend. The code field carries which image is being changed across the picker and cropper
 * steps, and model, filled by LoadUser, is read by the info popup and the photo viewer.
 */
package com.rensario.imajournalist;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.theartofdev.edmodo.cropper.CropImage;
import com.rensario.imajournalist.Adapters.PostsAdapter;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Models.NewsModel;
import com.rensario.imajournalist.Models.UserModel;

import im.ene.toro.CacheManager;
import im.ene.toro.widget.Container;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

/**
 * The activity is its own click listener; onCreate registers it on both images and on every
 * button, and onClick dispatches on the view id.
 */
public class AccountActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView image_back,image,empty_image,not_image;
    private TextView username,empty_text,not_text;
    private ImageButton info,saved,follow,edit;
    private Button edit_back,edit_image;
    /**
     * Captured when the activity is constructed; every request and upload path reads its uid
     * without a null check.
     */
    private FirebaseUser user= FirebaseAuth.getInstance().getCurrentUser();
    private Container profile_news;
    private PostsAdapter adapter;
    private ArrayList<NewsModel> list;
    /**
     * start is the offset sent with the next feed request, and end is the list size expected once
     * that page has fully arrived; both move forward by 25 per page.
     */
    private int start=0,end=25;
    private Api api= ServiceCreator.CreateService(Api.class);
    /**
     * Stays null until LoadUser gets a successful, non-empty response; the info popup and both
     * show-photo menu items check for null before reading it.
     */
    private UserModel model;
    /**
     * Holds 10 or 5 to remember which image started the crop, because the cropper's result comes
     * back under its own request code.
     */
    private int code;
    private ProgressBar account_progress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
         Toolbar toolbar=findViewById(R.id.profile_toolbar);
         setSupportActionBar(toolbar);
         // The toolbar's up arrow is routed through onSupportNavigateUp.
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         getSupportActionBar().setDisplayShowHomeEnabled(true);

         empty_image=findViewById(R.id.account_empty_image);
         empty_text=findViewById(R.id.account_empty_text);
         not_image=findViewById(R.id.no_connection_account);
         not_text=findViewById(R.id.no_connect_account_text);
         account_progress=findViewById(R.id.account_progress);
         username=findViewById(R.id.profile_profile_username);
         edit_back=findViewById(R.id.change_back_image);
         edit_image=findViewById(R.id.change_prof_image);
         info=findViewById(R.id.profile_info);
         saved=findViewById(R.id.profile_saved);
         follow=findViewById(R.id.profile_follows);
         edit=findViewById(R.id.profile_edit);
         image_back=findViewById(R.id.profile_image_back);
         image_back.setOnClickListener(this);
         image=findViewById(R.id.profile_profile_image);
         image.setOnClickListener(this);
         profile_news=findViewById(R.id.profile_news_feed);
         profile_news.setCacheManager(CacheManager.DEFAULT);
         edit_back.setOnClickListener(this);
         edit_image.setOnClickListener(this);
         info.setOnClickListener(this);
         saved.setOnClickListener(this);
         follow.setOnClickListener(this);
         edit.setOnClickListener(this);
         // LoadUser touches neither list nor adapter, so calling it before they are created is
         // harmless.
         LoadUser();
         list=new ArrayList<>();
         LinearLayoutManager manager=new LinearLayoutManager(this);
         manager.setOrientation(LinearLayoutManager.VERTICAL);
         // The adapter is given the same list instance that getFeed appends to, so appended posts
         // appear once the adapter is notified.
         adapter=new PostsAdapter(list,this);
         profile_news.setLayoutManager(manager);
         profile_news.setAdapter(adapter);
         // The first page is requested with start 0. Retrofit delivers callbacks on the main
         // thread after onCreate returns, so the observer and scroll listener below are already
         // registered when it arrives.
         getFeed();
         adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
         @Override
         public void onItemRangeInserted(int positionStart, int itemCount) {
             super.onItemRangeInserted(positionStart, itemCount);
             // Only an insertion at the head of the list scrolls back to the top; items inserted
             // further down leave the scroll position alone.
             if(positionStart==0){
             profile_news.smoothScrollToPosition(0);
             }
         }
         });
         profile_news.addOnScrollListener(new RecyclerView.OnScrollListener() {
         @Override
         public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
             super.onScrollStateChanged(recyclerView, newState);
             // load the next page of 25 once the adapter reports the end of a full page
             if(adapter.isEnd() && list.size()==end){
             // Clearing the flag and raising end before the request stops repeated scroll events
             // from asking for the same page again. For example, a first page of 25 gives size 25
             // == end, so start becomes 25 and end 50. If the next page brings only 10 items, the
             // size of 35 never equals 50, and paging stops.
             adapter.setEnd(false);
             start=end;
             end=end+25;
             getFeed();
             }
        }
        });
    }

    private void LoadUser() {
        // The spinner is hidden again in every callback path, including the early returns, so it
        // cannot stay on screen after the request ends.
        account_progress.setVisibility(View.VISIBLE);
        // The backend answers with a list of users, and only the first element is used.
        api.getUserInfo("user",user.getUid()).
                enqueue( new Callback<List<UserModel>>() {
            @Override
            public void onResponse(Call<List<UserModel>> call, Response<List<UserModel>> response) {
                account_progress.setVisibility(View.GONE);
                if(!response.isSuccessful()){
                    return;
                }
                // An empty result leaves model null and the views at their layout defaults.
                if(response.body().size()<=0){
                    return;
                }
                model=response.body().get(0);
                username.setText(model.getUsername());
                // The profile picture and the background use the same Glide setup: center-crop,
                // automatic disk caching, a gray placeholder and a 150 ms cross-fade.
                Glide.with(getApplicationContext())
                        .load(model.getUser_image())
                        .apply(new RequestOptions().centerCrop())
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .apply(new RequestOptions().placeholder(R.color.gray700))
                        .transition(withCrossFade(150))
                        .into(image);
                Glide.with(getApplicationContext())
                        .load(model.getImage_back())
                        .apply(new RequestOptions().centerCrop())
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .apply(new RequestOptions().placeholder(R.color.gray700))
                        .transition(withCrossFade(150))
                        .into(image_back);
                // The user's location is stored under "Country" in the private "first" preferences
                // file so it can be read later without another request.
                SharedPreferences.Editor editor=getSharedPreferences("first",MODE_PRIVATE).edit();
                editor.putString("Country",model.getLocation());
                editor.apply();
            }

            @Override
            public void onFailure(Call<List<UserModel>> call, Throwable t) {
                account_progress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Requests one page of the user's posts starting at start and appends it to list. It shows the
     * empty view when the list stays without items and the no-connection view when a request fails.
     */
    private void getFeed() {
    account_progress.setVisibility(View.VISIBLE);
    // start is sent as the offset, so each call fetches the page that follows what is already in
    // list.
    api.getUserPosts("user_posts",user.getUid(),user.getUid(),start).
    enqueue(new Callback<List<NewsModel>>() {
    @Override
    public void onResponse(Call<List<NewsModel>> call, Response<List<NewsModel>> response) {
        if(!response.isSuccessful()){
            // An error status is handled by the same code path as a network failure. That handler
            // never reads the Throwable, so passing null is fine, and the no-connection view is
            // shown.
            onFailure(call, null);
            return;
        }
        if(response.body().size()>0){
            account_progress.setVisibility(View.GONE);
            not_image.setVisibility(View.GONE);
            not_text.setVisibility(View.GONE);
            empty_text.setVisibility(View.GONE);
            empty_image.setVisibility(View.GONE);
            // Posts are appended, never replaced, so pages accumulate in request order.
            for(NewsModel model:response.body()){
                list.add(model);
                adapter.notifyDataSetChanged();
            }
        }else{
            account_progress.setVisibility(View.GONE);
            // An empty page shows the empty message only if nothing was loaded before. For
            // example, an empty second page after 25 posts keeps those posts and shows no message.
            empty_text.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            empty_image.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            not_text.setVisibility(View.GONE);
            not_image.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFailure(Call<List<NewsModel>> call, Throwable t) {
        // A failure hides the empty view so that the two status views never show together.
        account_progress.setVisibility(View.GONE);
        not_image.setVisibility(View.VISIBLE);
        not_text.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);
        empty_image.setVisibility(View.GONE);
    }
    });
    }

    /**
     * Shows the viewer on top of the activity's content view under the tag "photo". Because the
     * transaction goes on the back stack, Back removes the viewer before it leaves the activity.
     */
    private void showPhotoFragment(String uri){
        FragmentManager fragmentManager=getSupportFragmentManager();
        FragmentTransaction transaction=fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        PhotoFragment fragment=new PhotoFragment();
        Bundle args = new Bundle();
        args.putString("uri",uri);
        fragment.setArguments(args);
        transaction.add(android.R.id.content,fragment,"photo");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Delegating to onBackPressed means the up arrow first closes an open photo viewer, and
        // only then finishes the activity.
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.change_back_image:
                // Request code 10 marks a background pick and 5 a profile pick; the popup menus
                // below reuse the same codes, and onActivityResult branches on them.
                Intent gallery_back=new Intent(Intent.ACTION_GET_CONTENT);
                gallery_back.setType("image/*");
                startActivityForResult(gallery_back, 10);
                break;
            case R.id.change_prof_image:
                Intent gallery=new Intent(Intent.ACTION_GET_CONTENT);
                gallery.setType("image/*");
                startActivityForResult(gallery, 5);
                break;
            case R.id.profile_info:
                LayoutInflater inflater = (LayoutInflater)
                        getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.user_info_layout, null,false);
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // The popup spans the screen size minus fixed margins. On a 1080×1920 display it
                // is 1030×1620 pixels, shown near the bottom edge and raised by 100 pixels.
                PopupWindow popupWindow = new PopupWindow(  popupView,size.x-50, size.y-300, true);
                popupWindow.setFocusable(true);
                // With focusable, outside-touchable and a background drawable set, a tap outside
                // the popup dismisses it.
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_layout));
                popupWindow.setAnimationStyle(R.style.info_pop);
                popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 100);
                // This local username is the popup's text view and hides the activity field of the
                // same name inside this case.
                TextView username=popupView.findViewById(R.id.info_username);
                TextView birth=popupView.findViewById(R.id.info_birth);
                TextView phone=popupView.findViewById(R.id.info_phone);
                TextView email=popupView.findViewById(R.id.info_email);
                TextView work=popupView.findViewById(R.id.info_work);
                TextView work_location=popupView.findViewById(R.id.info_work_location);
                TextView locations=popupView.findViewById(R.id.info_location);
                // If the profile has not loaded yet, the popup shows only its layout defaults.
                if(model!=null){
                    username.setText(model.getUsername());
                    birth.setText(model.getBirth());
                    if(model.getPhone()!=null){
                        // The backend can send the literal text "null"; it is shown as the "not
                        // known" string. A real null leaves the view's text as it was.
                        if(model.getPhone().equals("null")){
                            phone.setText(getResources().getString(R.string.not_know));
                        }else{
                            phone.setText(model.getPhone());
                        }
                    }
                    email.setText(model.getEmail());
                    if(model.getWork()!=null){
                        if(model.getWork().equals("null")){
                            work.setText(getResources().getString(R.string.not_know));
                        }else{
                            work.setText(model.getWork());
                        }
                    }
                    if(model.getWork_location()!=null){
                        if(model.getWork_location().equals("null")){
                            work_location.setText(getResources().getString(R.string.not_know));
                        }else{
                            work_location.setText(model.getWork_location());
                        }
                    }
                    locations.setText(model.getLocation());
                }
                break;
            case R.id.profile_saved:
                startActivity(new Intent(AccountActivity.this,SavedPostsActivity.class));
                break;
            case R.id.profile_follows:
                startActivity(new Intent(AccountActivity.this,FollowActivity.class));
                break;
            case R.id.profile_edit:
                startActivity(new Intent(AccountActivity.this,EditProfileInfoActivity.class));
                break;
            case R.id.profile_image_back:
                // Tapping the background image opens a menu to view it full size or replace it
                // through the same picker flow as the change button.
                PopupMenu popupMenu=new PopupMenu(AccountActivity.this,image_back);
                popupMenu.inflate(R.menu.photo_menu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()){
                            case R.id.show_photo:
                                // This break only leaves the inner switch. The handler still
                                // returns true, so the tap is consumed without opening anything.
                                if(model==null){
                                    break;
                                }
                                showPhotoFragment(model.getImage_back());
                                break;
                            case R.id.change_photo:
                                Intent gallery_back=new Intent(Intent.ACTION_GET_CONTENT);
                                gallery_back.setType("image/*");
                                startActivityForResult(gallery_back, 10);
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.show();
                break;
            case R.id.profile_profile_image:
                // The profile image menu mirrors the background one, using request code 5 and the
                // user image URL.
                PopupMenu popupMenu2=new PopupMenu(AccountActivity.this,image);
                popupMenu2.inflate(R.menu.photo_menu);
                popupMenu2.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()){
                            case R.id.show_photo:
                                if(model==null){
                                    break;
                                }
                                showPhotoFragment(model.getUser_image());
                                break;
                            case R.id.change_photo:
                                Intent gallery=new Intent(Intent.ACTION_GET_CONTENT);
                                gallery.setType("image/*");
                                startActivityForResult(gallery, 5);
                                break;
                        }
                        return true;
                    }
                });
                popupMenu2.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10: background image picked, 5: profile image picked, 203: cropper result
        if(requestCode == 10 && resultCode==RESULT_OK){
            // Backgrounds are cropped to a 2:1 ratio, and profile pictures below to 1:1.
            CropImage.activity(data.getData())
                    .setAspectRatio(2,1)
                    .start(this);
            // Setting code right after launching the cropper is enough, because the crop result
            // arrives in a later onActivityResult call.
            code=10;
        }
        else if(requestCode == 5 && resultCode==RESULT_OK){
            CropImage.activity(data.getData())
                    .setAspectRatio(1,1)
                    .start(this);
            code=5;
        }
        else if(requestCode ==CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode==RESULT_OK){
            // getUri gives the location of the cropped file, which is both previewed and uploaded.
            CropImage.ActivityResult result= CropImage.getActivityResult(data);
            Uri uri=result.getUri();
            if(code==10){
                // The crop is shown immediately, before any upload, so the screen changes whatever
                // the upload's outcome.
                Glide.with(getApplicationContext())
                        .load(uri)
                        .apply(new RequestOptions().centerCrop())
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .apply(new RequestOptions().placeholder(R.color.gray700))
                        .transition(withCrossFade(150))
                        .into(image_back);
                // A random UUID name gives each upload a new object under the user's folder
                // instead of overwriting an earlier image.
                final StorageReference path=FirebaseStorage.getInstance().getReference("images/"+user.getUid()+"/"+ UUID.randomUUID());
                // Only success listeners are attached. A failed upload or URL lookup ends the
                // chain without any message, and the local preview stays.
                path.putFile(uri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        path.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                // The uri here is the Storage download URL passed to this
                                // callback, not the cropped file from the outer scope. The URL is
                                // what the backend saves as the background.
                                api.updateUserImage("update_background_image",uri.toString(),user.getUid())
                                        .enqueue(new Callback<ResponseBody>() {
                                            @Override
                                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                try {
                                                    // The backend answers with the plain text "Success".
                                                    // An error status, any other body or a body that
                                                    // can't be read returns without a toast.
                                                    if(response.body()==null || !response.body().string().equals("Success")){
                                                        return;
                                                    }
                                                } catch (IOException e) {
                                                    return;
                                                }
                                                // The toast is the only confirmation the user gets,
                                                // and it appears only after the backend has accepted
                                                // the URL.
                                                Toast.makeText(getApplicationContext(),R.string.back_uploaded,Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onFailure(Call<ResponseBody> call, Throwable t) {

                                            }
                                        });
                            }
                        });
                    }
                });

            }else if(code==5){
                // Same steps as the background branch, with the profile image view and one extra
                // step that updates the Firebase Auth profile.
                Glide.with(getApplicationContext())
                        .load(uri)
                        .apply(new RequestOptions().centerCrop())
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .apply(new RequestOptions().placeholder(R.color.gray700))
                        .transition(withCrossFade(150))
                        .into(image);
                final StorageReference path=FirebaseStorage.getInstance().getReference("images/"+user.getUid()+"/"+UUID.randomUUID());
                path.putFile(uri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        path.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                // The Firebase Auth photo is updated first. The backend request is
                                // sent only if that update succeeds.
                                UserProfileChangeRequest request = new UserProfileChangeRequest.Builder()
                                        .setPhotoUri(uri).build();
                                user.updateProfile(request).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        // uri is the download URL from the enclosing callback, so
                                        // the Auth profile and the backend get the same address.
                                        api.updateUserImage("update_profile_image",uri.toString(),user.getUid())
                                                .enqueue(new Callback<ResponseBody>() {
                                                    @Override
                                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                        try {
                                                            // Same "Success" check as for the background image
                                                            // before the confirmation toast.
                                                            if(response.body()==null || !response.body().string().equals("Success")){
                                                                return;
                                                            }
                                                        } catch (IOException e) {
                                                            return;
                                                        }
                                                        // The message differs from the background case so
                                                        // the user can tell which image was saved.
                                                        Toast.makeText(getApplicationContext(),R.string.profile_uploaded,Toast.LENGTH_SHORT).show();
                                                    }

                                                    @Override
                                                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                                                    }
                                                });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }
    }
}
