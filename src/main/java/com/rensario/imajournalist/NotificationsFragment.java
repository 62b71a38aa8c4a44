/*
 * Lists the signed-in user's notifications in pages of 25, with pull-to-refresh and separate views
 * for no connection, error and signed out. Requests go through NotificationModel.getNotifications
 * with a start offset, and the shared callback appends each page to list and switches the status
 * views. Scrolling asks for the next page once the adapter reports its end and the list holds
 * exactly end items; refresh resets the offsets and reloads from zero.
 */
package com.rensario.imajournalist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rensario.imajournalist.Adapters.NotificationsAdapter;
import com.rensario.imajournalist.Models.ModelCallback;
import com.rensario.imajournalist.Models.NotificationModel;

import java.util.ArrayList;
import java.util.List;

public class NotificationsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private ListView notifications;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout noConnection,empty,notAuth;
    private NotificationsAdapter adapter;
    private List<NotificationModel> list = new ArrayList<>();
    /**
     * Read once when the fragment object is created; later sign-ins do not change this field.
     */
    private FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

    /**
     * start is the offset sent with the next request; end is the list size expected once that page
     * has loaded.
     */
    private int start = 0;
    private int end = 25;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications,container,false);

        notifications = view.findViewById(R.id.not_recycler);
        refreshLayout = view.findViewById(R.id.not_refresh);
        noConnection = view.findViewById(R.id.no_connect_not);
        empty = view.findViewById(R.id.empty_not);
        notAuth = view.findViewById(R.id.not_logged_in);


        // A view made again for the same fragment starts again from the first page.
        list.clear();
        start = 0;
        end = 25;
        // The adapter wraps this same list instance, so items added to list appear after
        // notifyDataSetChanged.
        adapter = new NotificationsAdapter(list,getActivity());


        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout.setOnRefreshListener(this);
        // The refresh spinner stays on until the callback or the signed-out branch turns it off.
        refreshLayout.setRefreshing(true);

        notifications.setAdapter(adapter);

        notifications.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
                // Load the next page of 25 once the adapter reached the end of a full page
                if(adapter.isEnd()&&list.size()==end){

                    adapter.setEnd(false);
                    start = end;
                    end += 25;
                    NotificationModel.getNotifications(user.getUid(),start,callback);
                }

            }
        });


        if(user==null){
            refreshLayout.setRefreshing(false);
            notAuth.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
            noConnection.setVisibility(View.GONE);
        }else
            NotificationModel.getNotifications(user.getUid(),start,callback);

    }

    /**
     * Shared by the first load, paging and refresh; each successful page is appended, serverError
     * shows the empty view and notConnection shows the no-connection view.
     */
    private ModelCallback callback = new ModelCallback() {
        @Override
        public void getItems(List models) {
            super.getItems(models);

            refreshLayout.setRefreshing(false);
            list.addAll(models);
            adapter.notifyDataSetChanged();

            empty.setVisibility(View.GONE);
            noConnection.setVisibility(View.GONE);
            notAuth.setVisibility(View.GONE);

        }

        @Override
        public void serverError() {
            super.serverError();

            refreshLayout.setRefreshing(false);
            empty.setVisibility(View.VISIBLE);
            noConnection.setVisibility(View.GONE);
            notAuth.setVisibility(View.GONE);
        }

        @Override
        public void notConnection() {
            super.notConnection();

            refreshLayout.setRefreshing(false);
            empty.setVisibility(View.GONE);
            notAuth.setVisibility(View.GONE);
            noConnection.setVisibility(View.VISIBLE);
        }

    };

    @Override
    public void onRefresh() {
        // Resets to the first page and clears the old rows before the new request.
        start = 0;
        end = 25;

        list.clear();
        adapter.notifyDataSetChanged();

        if(user==null){
            refreshLayout.setRefreshing(false);
            return;
        }

        NotificationModel.getNotifications(user.getUid(),start,callback);
    }
}
