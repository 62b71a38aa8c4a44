/*
 * Pages through image addresses in a ViewPager, one ImageView per entry, each filled by Glide. The
 * ImageView itself is the page key that instantiateItem returns, so isViewFromObject compares by
 * identity and destroyItem simply removes that view from the container.
 */
package com.rensario.imajournalist.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.List;

public class ImagesAdapter extends PagerAdapter {
    private Context context;
    private List<String> list;

    public ImagesAdapter(Context context, List<String> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        // The application context keeps the load from following the lifecycle of the context
        // passed to the constructor.
        Glide.with(context.getApplicationContext()).load(list.get(position)).into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
