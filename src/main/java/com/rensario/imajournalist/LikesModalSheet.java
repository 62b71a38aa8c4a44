/*
 * Bottom sheet that fetches the users who liked a post, by the post's uid, and shows them through
 * PeopleAdapter. The uid travels in the arguments bundle under "uid": the one-argument constructor
 * writes it and onCreateView reads it.
 */
package com.rensario.imajournalist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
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
 * Bottom sheet listing the people who liked a post.
 */
public class LikesModalSheet extends BottomSheetDialogFragment {

    /**
     * Kept in fields, so the list outlives the view when the sheet's view is rebuilt.
     */
    private List<PeopleModel> list = new ArrayList<>();
    private PeopleAdapter adapter = new PeopleAdapter(list);
    private Api api = ServiceCreator.CreateService(Api.class);

    /**
     * Used when the system restores the sheet; the post id comes back from the arguments.
     */
    public LikesModalSheet() {
    }

    /**
     * The post uid goes into the arguments rather than a field, so it survives the system
     * recreating the sheet through the empty constructor.
     */
    public LikesModalSheet(String postUid) {
        Bundle args = new Bundle();
        args.putString("uid", postUid);
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.likes_modal_sheet, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.likes_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // One request is made each time the view is created; the arguments must hold "uid" by
        // then.
        api.getLikedUsers("likedUsers", getArguments().getString("uid")).enqueue(new Callback<List<PeopleModel>>() {
            @Override
            public void onResponse(Call<List<PeopleModel>> call, Response<List<PeopleModel>> response) {
                if (response.body() == null) {
                    return;
                }
                // Clearing first keeps a rebuilt view from showing each liker twice.
                list.clear();
                list.addAll(response.body());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<List<PeopleModel>> call, Throwable t) {

            }
        });
        return view;
    }
}
