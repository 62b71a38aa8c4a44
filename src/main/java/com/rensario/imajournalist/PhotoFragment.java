/*
 * Displays one image in a zoomable PhotoView: the image's URI string arrives under the "uri"
 * fragment argument and Glide loads it once the view exists.
 */
package com.rensario.imajournalist;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

public class PhotoFragment extends Fragment {
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.photo_fragment_layout, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The creator must supply arguments holding "uri"; this fragment has no fallback image.
    String image_url=getArguments().getString("uri");

    PhotoView photoView=view.findViewById(R.id.photo);
    // Glide.with(view) ties the request to this view, so the load is dropped once the view goes
    // away.
    Glide.with(view).load(Uri.parse(image_url)).into(photoView);
  }

}
