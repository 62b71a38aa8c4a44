/*
 * Runs a news feed screen with a composer where a signed-in user writes a post with text and
 * either photos or one video, and publishes it. The feed loads in pages of 25 from the server
 * through `Api`, and appends to `list` shown by `PostsAdapter`. Publishing is one asynchronous
 * chain that fills the shared `news` object: `onClick` builds it, then `startUploadPost`,
 * `parceUrlInfoFromText`, `insertPhotos`, `insertVideo` and finally `uploadNews` each hand off to
 * the next. Attachments come from the image picker, the gallery, `CameraActivity` or a share
 * intent. Images and video are kept mutually exclusive in the composer.
 */
package com.rensario.imajournalist;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.rensario.imajournalist.Adapters.PostImagesAdapter;
import com.rensario.imajournalist.Adapters.PostsAdapter;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Models.Link;
import com.rensario.imajournalist.Models.NewsModel;
import com.rensario.imajournalist.Tasks.FetchUrlListener;
import com.rensario.imajournalist.Tasks.GetUrlInfo;
import com.rensario.imajournalist.Videocompresstask.VideoCompressTask;
import com.rensario.imajournalist.Videocompresstask.compressCompleteListener;

import im.ene.toro.CacheManager;
import im.ene.toro.widget.Container;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for the composer buttons and as the pull-to-refresh listener, so
 * `onClick` and `onRefresh` are wired through `this`.
 */
public class MainFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private EditText status_text;

    //Progress while publicating
    private CardView publicating;
    private ProgressBar post_progress;


    //SwipeRefreshLayout
    private SwipeRefreshLayout refresh;
    //Firebase
    private FirebaseUser user;
    //Add image button
    private Button add_image;
    //Add video button
    private Button add_video;
    //RecyclerView Images
    private RecyclerView postImages;
    //Photos adds
    private List<String> images = new ArrayList<>();
    /**
     * Adapter over `images`, which it shares with this fragment. Its removal callback edits that
     * same list, so the preview and the upload loop in `insertPhotos` always see the same entries.
     */
    private PostImagesAdapter imagesAdapter = new PostImagesAdapter(images, getContext(), new OnPhotoRemoveListener() {
        @Override
        public void PhotoRemoved(String photo_path) {
            // Compares by string equality against the stored URI strings and notifies the adapter
            // with the exact index removed, so only that row animates out.
            for(int i = 0; i < images.size(); i++){
                if(photo_path.equals(images.get(i))){
                    images.remove(i);
                    imagesAdapter.notifyItemRemoved(i);
                }
            }
        }
    });
    /**
     * Accumulates download URLs from `insertPhotos`, each followed by ';'. It is null between
     * posts and reset to null once every image of a post has reported back.
     */
    private String images_urls;

    private ImageView empty_image,not_conenction_main;
    private TextView empty_text, not_connect_main_text;
    /**
     * Backing list of the feed. Server pages are appended at the end, and a freshly published post
     * is inserted at index 0.
     */
    private List<NewsModel> list = new ArrayList<>();
    /**
     * Paging window. `limit_start` is the offset sent to the server and `end` is the list size
     * expected once the current page is full. Both advance by 25 per page and by 1 per own post.
     */
    private int limit_start = 0, end = 25;
    /**
     * Country read from the "first" preferences under "Country". It defaults to "none" and is
     * re-read on refresh.
     */
    private String location;
    private Api api = ServiceCreator.CreateService(Api.class);
    /**
     * Post being published. A new instance is built on each publish click and filled step by step
     * by the asynchronous upload chain until `uploadNews` sends it.
     */
    private NewsModel news;


    //Exoplayer
    private PlayerView playerView;

    //Post Video
    private String video_url;
    private LinearLayout status_layout;
    private ImageButton clear;

    private PostsAdapter postsAdapter;

    //For link post
    private RelativeLayout post_link;
    private TextView link_title,link_desc;
    private ImageView link_image;

    private int postLinkId;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main,container,false);

        // Read before the first `getNews` call, because every feed request sends this value as its
        // location filter.
        location = getContext().getSharedPreferences("first", Context.MODE_PRIVATE).getString("Country", "none");


        empty_image = view.findViewById(R.id.main_empty_image);
        empty_text = view.findViewById(R.id.main_empty_text);
        not_conenction_main = view.findViewById(R.id.no_connection_main);
        not_connect_main_text = view.findViewById(R.id.no_connect_main_text);
        playerView = view.findViewById(R.id.exo_player);

        refresh = view.findViewById(R.id.refresh);
        refresh.setOnRefreshListener(this);

        refresh.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN, Color.MAGENTA,Color.YELLOW);

        //Getting user
        user = FirebaseAuth.getInstance().getCurrentUser();

        status_layout = view.findViewById(R.id.status_layout);
        // Shows or hides the composer right away for the current sign-in state. `onResume` repeats
        // this after a login elsewhere.
        isLayout(user);

        publicating = view.findViewById(R.id.publicating);
        post_progress = view.findViewById(R.id.post_progress);

        add_image = view.findViewById(R.id.add_image);
        add_image.setOnClickListener(this);

        ImageButton publicate = view.findViewById(R.id.publicate);
        publicate.setOnClickListener(this);

        ImageButton camera_button = view.findViewById(R.id.camera_buttton);
        camera_button.setOnClickListener(this);

        clear = view.findViewById(R.id.clear);
        clear.setOnClickListener(this);

        add_video = view.findViewById(R.id.add_video);
        add_image.setOnClickListener(this);
        add_video.setOnClickListener(this);

        status_text = view.findViewById(R.id.status_text);



        // The feed is a `Container`, a `RecyclerView` subclass from the toro library. It is given
        // the default cache manager and a vertical linear layout before the adapter is attached.
        Container post_feed = view.findViewById(R.id.news_feed);
        postsAdapter = new PostsAdapter(list,getContext());
        post_feed.setCacheManager(CacheManager.DEFAULT);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(RecyclerView.VERTICAL);
        post_feed.setLayoutManager(llm);

        post_feed.setAdapter(postsAdapter);

        postImages = view.findViewById(R.id.post_images_recycler);


        post_link = view.findViewById(R.id.post_link);
        link_title = view.findViewById(R.id.link_title);
        link_desc = view.findViewById(R.id.link_description);
        link_image = view.findViewById(R.id.link_image);

        // Handles the intent that launched the activity, for example a share from another app.
        // This only runs when both an action and a MIME type are present.
        if(getActivity()!= null && getActivity().getIntent().getAction() != null && getActivity().getIntent().getType()!= null){
            if(getActivity().getIntent().getType().startsWith("image/") || getActivity().getIntent().getType().startsWith("video/")){
                // Media shares need storage read access first. Request code 50 is answered in
                // `onRequestPermissionsResult`, which then calls `getSendAction`.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},50);
                } else {
                    getSendAction();
                }
            }else{
                getSendAction();
            }
        }

        status_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button appears as soon as there is text. It is hidden only when the
                // text, the image list and the video are all empty, so deleting the text keeps it
                // visible while attachments remain.
                if(s.length() != 0){
                    clear.setVisibility(View.VISIBLE);
                }else{
                    if(s.length() == 0 && images.size() == 0 && video_url == null){
                        clear.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit while the text contains "http" starts a new link preview lookup. Text
                // without it hides the preview card.
                if(s.toString().contains("http")){
                    showUrlInfo(s.toString());
                }else{
                    post_link.setVisibility(View.GONE);
                }
            }
        });

        // Two rows laid out horizontally, so the picked photos scroll sideways under the composer.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.HORIZONTAL);
        postImages.setLayoutManager(staggeredGridLayoutManager);
        postImages.setAdapter(imagesAdapter);


        // Starts each view creation from an empty feed and the first page window before the
        // initial fetch.
        list.clear();
        postsAdapter.notifyDataSetChanged();
        limit_start = 0;
        end = 25;


        getNews();

        post_feed.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // A new page is requested only when the adapter reports its end and the last page
                // was full. For example, after the first fetch of 25 items, `list.size()` equals
                // `end` (25), so the window moves to offset 25 and `end` becomes 50. A short page
                // leaves the size below `end` and stops paging.
                if (postsAdapter.isEnd()) {
                    if (list.size() == end) {
                        postsAdapter.setEnd(false);
                        limit_start += 25;
                        end += 25;

                        getNews();
                    }

                }

            }

        });

        // Only item insertions scroll the feed. `getNews` uses `notifyDataSetChanged`, which does
        // not call `onItemRangeInserted`, so the scroll fires for `notifyItemInserted(0)` in
        // `uploadNews` and brings the user's new post to the top.
        postsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

                post_feed.smoothScrollToPosition(positionStart);
            }
        });

        return view;

    }

    /**
     * Builds the preview card while the user types. A background `GetUrlInfo` task fetches the
     * title, description and image URL of the first URL in the text, and its listener fills the
     * card or hides it on error.
     */
    private void showUrlInfo(String text) {
        // Text that already holds an anchor ("</a>") is skipped, as is text lacking "//" or a dot.
        if (text.contains("//") && text.contains(".") && !text.contains("</a>")) {
            String urlString = text.substring(text.indexOf("http"));
            // The URL is taken from the first "http" up to the first run of whitespace or line
            // breaks. For "look http-something more", only the "http-something" token is kept.
            String splits[] = urlString.split("[\\n\\r\\s]+");

            String url = splits[0];

            GetUrlInfo getUrlInfo = new GetUrlInfo();
            getUrlInfo.AddFetchUrlListener(new FetchUrlListener() {
                @Override
                public void urlDetails(String imageUrl, String title, String description) {
                    link_title.setText(title);
                    link_desc.setText(description);

                    RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

                    Glide.with(getActivity().getApplicationContext())
                            .load(imageUrl)
                            .apply(requestOptions)
                            .into(link_image);
                    post_link.setVisibility(View.VISIBLE);
                }

                @Override
                public void error() {
                    post_link.setVisibility(View.GONE);

                }
            });

            getUrlInfo.execute(url);
        }else{
            post_link.setVisibility(View.GONE);
        }

    }

    /**
     * Resolves link metadata for the post before the media uploads. It first asks the server for a
     * stored link with this URL; if there is none, it fetches the page details with `GetUrlInfo`
     * and stores them through `insertLink`. Every branch, including failures and text without a
     * URL, ends in exactly one call to `insertPhotos`, so the publish chain always continues.
     */
    private void parceUrlInfoFromText(String text) {

        if(text.contains("http") && text.contains("//") && text.contains(".")){
            String urlString = text.substring(text.indexOf("http"));
            String splits[] = urlString.split("[\\n\\r\\s]+");

            String url = splits[0];

            Log.d("http_url",url);

            // Looks the URL up under the "link" type. A non-empty result means the link is already
            // known and its stored details are reused.
            api.getLink("link",url).enqueue(new Callback<List<Link>>() {
                @Override
                public void onResponse(Call<List<Link>> call, Response<List<Link>> response) {
                    if(response.isSuccessful()){
                        if(response.body().size() > 0){
                            Link link = response.body().get(0);
                            // Copies the stored link's id and fields into the post before
                            // continuing with the photos.
                            news.setId(link.getId());
                            news.setLink_title(link.getLink_title());
                            news.setLink_description(link.getLink_description());
                            news.setLink_image(link.getLink_image());
                            news.setLink_url(link.getLink_url());

                            insertPhotos();
                        }else {
                            // Unknown link: the page metadata is fetched on a background task and
                            // saved as a new `Link`. The server's reply supplies the id that is
                            // copied into the post.
                            GetUrlInfo getUrlInfo = new GetUrlInfo();
                            getUrlInfo.AddFetchUrlListener(new FetchUrlListener() {
                                @Override
                                public void urlDetails(String imageUrl, String title, String description) {
                                   Link link = new Link();
                                    link.setLink_url(url);
                                    link.setLink_description(description);
                                    link.setLink_image(imageUrl);
                                    link.setLink_title(title);

                                    api.insertLink(link).enqueue(new Callback<Link>() {
                                        @Override
                                        public void onResponse(Call<Link> call, Response<Link> response) {
                                            // With no reply body the post continues without link
                                            // details rather than stopping the publish.
                                            if(response.body() != null){
                                                news.setId(response.body().getId());
                                                news.setLink_title(response.body().getLink_title());
                                                news.setLink_description(response.body().getLink_description());
                                                news.setLink_image(response.body().getLink_image());
                                                news.setLink_url(response.body().getLink_url());
                                                insertPhotos();

                                            }else{
                                                insertPhotos();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<Link> call, Throwable t) {
                                            insertPhotos();
                                        }
                                    });
                                }

                                @Override
                                public void error() {
                                    insertPhotos();
                                }
                            });

                            getUrlInfo.execute(url);

                        }

                    }else{
                        insertPhotos();
                    }
                }

                @Override
                public void onFailure(Call<List<Link>> call, Throwable t) {
                    insertPhotos();
                }
            });
        }else{
            insertPhotos();
        }

    }

    /**
     * The composer is only shown to a signed-in user, since publishing reads the user's name,
     * photo and uid.
     */
    private void isLayout(FirebaseUser user) {
        if(user != null){
            status_layout.setVisibility(View.VISIBLE);

        }else{
            status_layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id for the add-image, publish, add-video, camera and clear buttons.
        switch (v.getId()){
            case R.id.add_image:
                ImagePicker.create(this).start();
                break;
            case R.id.publicate:

                // Random UUID that becomes the post's uid. It also names the post's folder in
                // Firebase Storage for its images and videos.
                String post_id = UUID.randomUUID().toString();

                String country = getContext().getSharedPreferences("first",Context.MODE_PRIVATE).getString("Country", "none");

                news = new NewsModel();
                news.setLike(0);
                news.setLiked(false);
                news.setSaved(false);
                news.setUsername(user.getDisplayName());
                // The string "null" stands for a missing profile photo, the same marker the chain
                // uses for a missing image or video.
                news.setUser_image(user.getPhotoUrl() == null ? "null" : user.getPhotoUrl().toString());
                news.setLocation(country);
                news.setTimestamp(System.currentTimeMillis());
                news.setUid(post_id);
                news.setUser_uid(user.getUid());

                // The `news` object is built before this check, so an empty post creates it but
                // shows a toast instead of uploading.
                if(canUploadPost()){
                    startUploadPost();
                }else {
                    Toast.makeText(getActivity(), R.string.write_a_post, Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.add_video:
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 20);
                } else {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("video/*");
                    startActivityForResult(intent, 2);
                }
                break;
            case R.id.camera_buttton:
                Intent intent = new Intent(getContext(), CameraActivity.class);
                startActivityForResult(intent,3);
                break;
            case R.id.clear:
                // Clears whichever attachment exists, plus the text, and shows the other
                // attachment button again. Images take precedence over a video here, since the
                // composer never holds both.
                if(images.size()>0){
                    images.clear();
                    imagesAdapter.notifyDataSetChanged();
                    postImages.setVisibility(View.GONE);
                    add_video.setVisibility(View.VISIBLE);
                    status_text.setText("");
                    clear.setVisibility(View.GONE);
                }else if(video_url != null){
                    video_url = null;
                    playerView.setVisibility(View.GONE);
                    add_image.setVisibility(View.VISIBLE);
                    status_text.setText("");
                    clear.setVisibility(View.GONE);
                }else{
                    status_text.setText("");
                    clear.setVisibility(View.GONE);
                }
                break;

        }
    }

    /**
     * A post needs non-blank text, at least one image or a video. Whitespace-only text with no
     * attachments is rejected.
     */
    private boolean canUploadPost(){
        return !status_text.getText().toString().trim().isEmpty() || images.size() != 0 || video_url != null;
    }

    /**
     * Turns the typed text into HTML for the post and starts the upload chain.
     */
    private void startUploadPost() {
        String text = status_text.getText().toString();
        String body = TextUtils.htmlEncode(text);

        // The body is HTML-escaped first, so the URL is escaped the same way before searching for
        // it. Otherwise a URL with '&' (escaped to "&amp;" in the body) would not match. Every
        // occurrence of that URL becomes an anchor.
        if(text.contains("http")){
            String urlString = text.substring(text.indexOf("http"));
            String splits[] = urlString.split("[\\n\\r\\s]+");

            String url = splits[0];
            String encodedUrl = TextUtils.htmlEncode(url);

            String link = "<a href=\"" + encodedUrl + "\">" + encodedUrl + "</a>";

            body = body.replace(encodedUrl, link);
        }
        news.setText(body);
        // Clearing the box fires the text watcher, which hides the link preview card because the
        // empty text has no "http".
        status_text.setText("");
        // The raw text is passed here, not the escaped body, so the link lookup sees the URL as
        // typed.
        parceUrlInfoFromText(text);
    }

    /**
     * Uploads each attached image to Firebase Storage and stores the joined download URLs in the
     * post. Control passes to `insertVideo` once all have returned, or immediately with "null"
     * when there are no images.
     */
    private void insertPhotos() {
        if(images.size() != 0){
            publicating.setVisibility(View.VISIBLE);

            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getContext(), "1");
            mBuilder.setContentTitle(getContext().getResources().getString(R.string.post))
                    .setContentText(getContext().getResources().getString(R.string.post_upload_progress))
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setPriority(NotificationCompat.PRIORITY_LOW);

            // Uploads start one after another without waiting, so they run in parallel and may
            // finish in any order.
            for (String uri : images) {

                // The first decode reads only the dimensions into `o`. They choose a sample size
                // so the real decode loads a downscaled bitmap instead of the full-size image.
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(Util.getFilePath(getContext(), Uri.parse(uri)), o);

                o.inSampleSize = getInSampleSize(o.outWidth, o.outHeight);
                o.inJustDecodeBounds = false;

                Bitmap bm = BitmapFactory.decodeFile(Util.getFilePath(getContext(), Uri.parse(uri)), o);

                // If rotation throws `IOException`, the unrotated bitmap is uploaded instead.
                Bitmap rotated = bm;
                try {
                    rotated = ImageRotator.rotateImage(bm, Util.getFilePath(getContext(), Uri.parse(uri)));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                // Re-encodes as JPEG at quality 75 into memory, and both bitmaps are recycled once
                // the bytes are taken.
                rotated.compress(Bitmap.CompressFormat.JPEG, 75, outstr);
                byte[] data = outstr.toByteArray();
                //Recycling the bitmap to save RAM
                rotated.recycle();
                bm.recycle();

                postImages.setVisibility(View.GONE);
                add_video.setVisibility(View.VISIBLE);
                status_text.setText("");
                // Each image gets a random name under "images/<post uid>/", so several images of
                // one post never overwrite each other.
                final StorageReference reference = FirebaseStorage.getInstance().getReference("images/" + news.getUid() + "/" + UUID.randomUUID());
                reference.putBytes(data).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        // Integer percentage of bytes sent. For example, 512 of 2048 bytes gives
                        // 100*512/2048 = 25.
                        String percentage = "" + 100 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount();

                        post_progress.setVisibility(View.VISIBLE);
                        post_progress.setProgress(Integer.parseInt(percentage));
                        mBuilder.setProgress(100,Integer.parseInt(percentage),false);
                        // All upload notifications and the completion notification share id 1, so
                        // each update replaces the previous one instead of stacking.
                        notificationManager.notify(1,mBuilder.build());
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        reference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                Log.i("image_uri",uri.toString());
                                // URLs are appended in the order their download URLs arrive, not
                                // in the order of `images`.
                                if(images_urls != null){
                                    images_urls += uri + ";";
                                }else{
                                    images_urls = uri + ";";
                                }
                                String[] splits = images_urls.split(";");
                                // Completion is detected by counting the accumulated entries. With
                                // three images, "a;b;" splits into 2 and waits, and the third
                                // arrival makes 3, which equals `images.size()`. The list is
                                // cleared only after this check, since clearing it earlier would
                                // break the count.
                                if(splits.length == images.size()){
                                    images.clear();
                                    imagesAdapter.notifyDataSetChanged();
                                    news.setImage(images_urls);
                                    images_urls = null;
                                    insertVideo();
                                }
                            }
                        });

                    }
                });
            }
        }else {
            // The literal "null" marks a post without images when it is sent to the server.
            news.setImage("null");
            insertVideo();
        }
    }

    /**
     * Compresses and uploads the attached video, stores its download URL in the post and then
     * calls `uploadNews`. Without a video it stores "null" and goes straight to `uploadNews`.
     */
    private void insertVideo() {
        if(video_url != null){
            post_progress.setVisibility(View.VISIBLE);
            // The bar stays indeterminate while the video compresses and switches to a percentage
            // on the first upload progress event.
            post_progress.setIndeterminate(true);
            publicating.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.GONE);
            add_image.setVisibility(View.VISIBLE);

            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getContext(), "1");
            mBuilder.setContentTitle(getContext().getResources().getString(R.string.post))
                    .setContentText(getContext().getResources().getString(R.string.post_upload_progress))
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setPriority(NotificationCompat.PRIORITY_LOW);

            // Compression output always goes to the same file in app storage, and that file is
            // deleted after a successful upload.
            final String compressedPath = getContext().getFilesDir().getAbsolutePath() + "/video.mp4";
            VideoCompressTask videoCompressTask = new VideoCompressTask();
            videoCompressTask.addOnCompressComleteListener(new compressCompleteListener() {
                @Override
                public void onComplete(String v_path) {
                    // Storage path "videos/<post uid>/<random uuid>", which mirrors the image
                    // layout.
                    final StorageReference ref = FirebaseStorage.getInstance().getReference("videos/" + news.getUid() + "/" + UUID.randomUUID().toString());
                    ref.putFile(Uri.fromFile(new File(v_path))).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            String percentage = "" + 100 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount();
                            post_progress.setIndeterminate(false);
                            post_progress.setProgress(Integer.parseInt(percentage));

                            mBuilder.setProgress(100,Integer.parseInt(percentage),false);
                            notificationManager.notify(1,mBuilder.build());
                        }
                    }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            ref.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    // The compressed temporary file is removed only after the
                                    // download URL is known. If the upload fails, the file stays.
                                    new File(v_path).delete();
                                    news.setVideo(uri.toString());
                                    uploadNews();
                                }
                            });
                        }
                    });
                }
            });
            String path = Util.getFilePath(getContext(), Uri.parse(video_url));
            Log.i("video_path ",path);
            videoCompressTask.execute(path,compressedPath);
        }else {
            news.setVideo("null");
            uploadNews();
        }
    }

    /**
     * Collects attachments from three sources: the image picker library, the gallery video picker
     * (request 2) and `CameraActivity` (request 3). Each source updates the preview and the
     * matching fields `images` or `video_url`.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picked images are stored as file URI strings, and the video button is hidden so a video
        // cannot be added alongside.
        if (ImagePicker.shouldHandle(requestCode,resultCode,data)){
            postImages.setVisibility(View.VISIBLE);
            Log.i("Connection_serv","com on photos");
            add_video.setVisibility(View.GONE);
            List<Image> images_list = ImagePicker.getImages(data);
            for(Image image : images_list) {
                clear.setVisibility(View.VISIBLE);
                images.add(Uri.fromFile(new File(image.getPath())).toString());
                imagesAdapter.notifyDataSetChanged();

            }

        }
        // A video from the gallery is previewed in an ExoPlayer built for this result. Its content
        // URI string becomes `video_url`, which `insertVideo` later resolves to a file path.
        if(requestCode == 2 && resultCode == Activity.RESULT_OK){
            BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

            TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);

            TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

            SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(getContext(),trackSelector);

            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getContext(), com.google.android.exoplayer2.util.Util.getUserAgent(getContext(),"IamaJournalist"));

            playerView.setVisibility(View.VISIBLE);

            MediaSource mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(data.getData());
            playerView.setPlayer(player);
            player.prepare(mediaSource);
            video_url = data.getData().toString();
            clear.setVisibility(View.VISIBLE);
        }

        // The camera returns a "type" extra of "video" or "image", with the media URI string in
        // the extra of the same name.
        if(requestCode == 3 && resultCode == Activity.RESULT_OK){
            if(data.getStringExtra("type").equals("video")){
                // A camera video is refused while images are attached, and a camera image is
                // refused while a video is set, so a post never carries both.
                if(images.size() == 0){
                    BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

                    TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);

                    TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

                    SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(getContext(),trackSelector);

                    DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getActivity(), com.google.android.exoplayer2.util.Util.getUserAgent(getContext(),"IamaJournalist"));

                    playerView.setVisibility(View.VISIBLE);

                    MediaSource mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(data.getStringExtra("video")));
                    playerView.setPlayer(player);
                    player.prepare(mediaSource);
                    video_url = data.getStringExtra("video");
                    clear.setVisibility(View.VISIBLE);
                }else{
                    Toast.makeText(getContext(), R.string.video_not_null, Toast.LENGTH_SHORT).show();
                }
            }else if(data.getStringExtra("type").equals("image")){
                if(video_url == null){
                    postImages.setVisibility(View.VISIBLE);

                    add_video.setVisibility(View.GONE);
                    clear.setVisibility(View.VISIBLE);
                    images.add(Uri.parse(data.getStringExtra("image")).toString());
                    imagesAdapter.notifyDataSetChanged();

                }else{
                    Toast.makeText(getContext(), R.string.image_not_null, Toast.LENGTH_SHORT).show();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Continues the action that asked for storage access. Request 20 reopens the video picker and
     * request 50 resumes handling the shared intent. A denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 20 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
            startActivityForResult(intent, 2);
        }

        if(requestCode == 50 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            getSendAction();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Fetches the page at offset `limit_start` for the current location and the "main" feed and
     * appends it to `list`. It toggles the empty and no-connection placeholders by outcome. The
     * user is re-read on each call so a sign-in between calls is picked up.
     */
    private void getNews() {
        user = FirebaseAuth.getInstance().getCurrentUser();
        // The refresh spinner doubles as the loading indicator for paging too, and each callback
        // turns it off.
        refresh.setRefreshing(true);
        if(user != null){
            // Signed-in requests include the user's uid, and guests use the overload without it.
            api.getNews(user.getUid(), location,limit_start,"main").enqueue(new Callback<List<NewsModel>>() {
                @Override
                public void onResponse(Call<List<NewsModel>> call, Response<List<NewsModel>> response) {
                    refresh.setRefreshing(false);
                    if(response.isSuccessful()){
                        // An empty page shows the empty placeholder, and an unsuccessful response
                        // leaves all placeholders as they were.
                        if(response.body().size() > 0){
                            not_conenction_main.setVisibility(View.GONE);
                            not_connect_main_text.setVisibility(View.GONE);

                            empty_image.setVisibility(View.GONE);
                            empty_text.setVisibility(View.GONE);
                            // Items are appended after existing ones, so pages accumulate in order
                            // and `list.size()` can be compared against `end` when scrolling.
                            for(NewsModel news : response.body()){
                                list.add(news);
                                postsAdapter.notifyDataSetChanged();
                            }
                        }else{
                            not_conenction_main.setVisibility(View.GONE);
                            not_connect_main_text.setVisibility(View.GONE);

                            empty_image.setVisibility(View.VISIBLE);
                            empty_text.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<List<NewsModel>> call, Throwable t) {
                    Log.i("news",t.getMessage());
                    refresh.setRefreshing(false);
                    empty_image.setVisibility(View.GONE);
                    empty_text.setVisibility(View.GONE);
                    not_conenction_main.setVisibility(View.VISIBLE);
                    not_connect_main_text.setVisibility(View.VISIBLE);

                }
            });
        }else{
            // Guest variant with the same placeholder handling as the signed-in branch above.
            api.getNews(location, limit_start,"main").enqueue(new Callback<List<NewsModel>>() {
                @Override
                public void onResponse(Call<List<NewsModel>> call, Response<List<NewsModel>> response) {
                    refresh.setRefreshing(false);
                    if (response.isSuccessful()) {
                        if(response.body().size() > 0){
                            not_conenction_main.setVisibility(View.GONE);
                            not_connect_main_text.setVisibility(View.GONE);

                            empty_image.setVisibility(View.GONE);
                            empty_text.setVisibility(View.GONE);
                            for(NewsModel news : response.body()){
                                list.add(news);
                                postsAdapter.notifyDataSetChanged();

                            }
                        }else{
                            not_conenction_main.setVisibility(View.GONE);
                            not_connect_main_text.setVisibility(View.GONE);

                            empty_image.setVisibility(View.VISIBLE);
                            empty_text.setVisibility(View.VISIBLE);
                        }

                    }
                }

                @Override
                public void onFailure(Call<List<NewsModel>> call, Throwable t) {
                    refresh.setRefreshing(false);
                    empty_image.setVisibility(View.GONE);
                    empty_text.setVisibility(View.GONE);
                    not_conenction_main.setVisibility(View.VISIBLE);
                    not_connect_main_text.setVisibility(View.VISIBLE);

                }
            });

        }
    }


    /**
     * Sends the completed post to the server. The reply counts as success only when the body text
     * is exactly "Success"; then the post is shown at the top of the feed and the shared
     * notification turns into a completion notice.
     */
    private void uploadNews(){
        api.insertNews(news).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Reading `body().string()` consumes the body and may throw `IOException`,
                    // which is caught below.
                    if(response.isSuccessful() && response.body().string().equals("Success")){
                        clear.setVisibility(View.GONE);
                        video_url = null;
                        publicating.setVisibility(View.GONE);
                        // The post object sent is the one inserted locally, so the feed shows it
                        // without refetching.
                        list.add(0,news);
                        postsAdapter.notifyItemInserted(0);
                        // The new post also moves the server's rows one place down, so the paging
                        // offset and the expected size follow it.
                        limit_start++;
                        end++;

                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getActivity());

                        NotificationCompat.Builder mBuilder;
                        // On Lollipop and later a dedicated notification icon tinted with the
                        // primary color is used, and older versions fall back to the launcher
                        // icon.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                            mBuilder =
                                    new NotificationCompat.Builder(getActivity(), "1")
                                            .setSmallIcon(R.drawable.not_icon)
                                            .setColor(getContext().getResources().getColor(R.color.colorPrimary));
                        }else{
                            mBuilder =
                                    new NotificationCompat.Builder(getActivity(), "1")
                                            .setSmallIcon(R.mipmap.ic_launcher);
                        }
                        mBuilder.setContentTitle(getContext().getResources().getString(R.string.post))
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .setContentText(getContext().getResources().getString(R.string.complete)).setProgress(0,0,false);

                        notificationManager.notify(1, mBuilder.build());

                    }else{

                        // Any other reply hides the progress card, and the composer has already
                        // been cleared.
                        publicating.setVisibility(View.GONE);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                publicating.setVisibility(View.GONE);
                // Retry resends the same `news` object, whose media URLs are already filled in, so
                // nothing is uploaded again.
                Snackbar.make(post_progress, R.string.error_connect, Snackbar.LENGTH_SHORT).setAction(R.string.retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        uploadNews();

                    }
                }).show();
            }
        });
    }

    /**
     * Fills the composer from a share intent. It accepts one image, several images, one video or
     * plain text. A guest is sent to `LoginActivity` instead, and any other action or type is
     * ignored.
     */
    private void getSendAction(){
        if(getActivity().getIntent().getAction().equals(Intent.ACTION_SEND) && getActivity().getIntent().getType().startsWith("image/")){

            if(user != null){
                // A single shared image arrives as the `EXTRA_STREAM` URI and is stored as its
                // string, like picked images.
                images.add(getActivity().getIntent().getParcelableExtra(Intent.EXTRA_STREAM).toString());
                postImages.setVisibility(View.VISIBLE);
                imagesAdapter.notifyDataSetChanged();
                clear.setVisibility(View.VISIBLE);

            }else{
                getContext().startActivity(new Intent(getContext(),LoginActivity.class));
            }

        }else if(getActivity().getIntent().getAction().equals(Intent.ACTION_SEND_MULTIPLE) && getActivity().getIntent().getType().startsWith("image/")){
            if(user != null){
                // Multiple shared images arrive as a URI list in `EXTRA_STREAM`. A missing list
                // adds nothing and leaves the preview hidden.
                ArrayList<Uri> imageUris = getActivity().getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if(imageUris != null) {
                    for (int i = 0; i < imageUris.size(); i++) {
                        images.add(imageUris.get(i).toString());
                        imagesAdapter.notifyDataSetChanged();
                    }
                    postImages.setVisibility(View.VISIBLE);
                    clear.setVisibility(View.VISIBLE);
                }
            } else {
                getContext().startActivity(new Intent(getContext(), LoginActivity.class));
            }
        }else if(getActivity().getIntent().getAction().equals(Intent.ACTION_SEND) && getActivity().getIntent().getType().startsWith("video/")){
            if(user != null){

                BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

                TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);

                TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

                SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(getContext(),trackSelector);

                DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getContext(), com.google.android.exoplayer2.util.Util.getUserAgent(getContext(),"IamaJournalist"));

                playerView.setVisibility(View.VISIBLE);

                // A shared video is previewed the same way as a gallery pick, and its stream URI
                // string becomes `video_url`.
                MediaSource mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(getActivity().getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
                playerView.setPlayer(player);
                player.prepare(mediaSource);
                video_url = getActivity().getIntent().getParcelableExtra(Intent.EXTRA_STREAM).toString();
                clear.setVisibility(View.VISIBLE);
            }else{
                getContext().startActivity(new Intent(getContext(),LoginActivity.class));
            }
        }else if(getActivity().getIntent().getAction().equals(Intent.ACTION_SEND) && getActivity().getIntent().getType().equals("text/plain")){
            if(user != null){
                // Shared text goes into the composer, and a contained URL gets the same preview
                // card as typed text.
                String sharedText = getActivity().getIntent().getStringExtra(Intent.EXTRA_TEXT);
                if(sharedText != null) {
                    status_text.setText(sharedText);
                    if(sharedText.contains("http")){
                        showUrlInfo(sharedText);
                    }
                    clear.setVisibility(View.VISIBLE);
                }
            }else{
                getContext().startActivity(new Intent(getContext(),LoginActivity.class));
            }
        }
    }

    /**
     * Sample size from the longer side divided by 1024, with integer division, and never below 1.
     * For example, 4000x3000 gives 4000/1024 = 3, 3000x4000 also gives 3, and 800x600 gives 1.
     */
    private int getInSampleSize(int w,int h){
        if(w >= h){
            if(w>1024){
                return w/1024;
            }else{
                return 1;
            }
        }else if(h > w){
            if(h>1024){
                return h/1024;
            }else{
                return 1;
            }
        }else{
            return 1;
        }
    }

    /**
     * Pull-to-refresh restarts paging from scratch, with an empty list, offset 0 and `end` 25, and
     * re-reads the country in case it changed since the screen was created.
     */
    @Override
    public void onRefresh() {

        list.clear();
        postsAdapter.notifyDataSetChanged();
        // Resets the adapter's end flag so the scroll listener waits for the new first page before
        // asking for more.
        postsAdapter.setEnd(false);
        limit_start = 0;
        end = 25;

        location = getContext().getSharedPreferences("first", Context.MODE_PRIVATE).getString("Country", "none");
        getNews();

    }

    /**
     * Re-checks sign-in each time the screen returns, so the composer appears after login and
     * disappears after logout.
     */
    @Override
    public void onResume() {
        super.onResume();

        user = FirebaseAuth.getInstance().getCurrentUser();
        isLayout(user);
    }
}
