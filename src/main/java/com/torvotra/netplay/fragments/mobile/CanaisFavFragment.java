/*
 * Shows the favourite live channels as a grid built in code. The stream ids kept in preferences
 * filter the stored channel table on a worker thread, and the matches then replace the adapter's
 * list on the main thread. A local FAV_STATUS_CHANGED broadcast, registered only while the view
 * exists, repeats that load, and a tap is handed to Utils.openItem with the channel's category.
 */
package com.torvotra.netplay.fragments.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvotra.netplay.activities.mobile.CanaisActivity2;
import com.torvotra.netplay.adapter.CanaisAdapter;
import com.torvotra.netplay.database.AppDatabase;
import com.torvotra.netplay.interfaces.CanaisListener;
import com.torvotra.netplay.models.LiveChannel;
import com.torvotra.netplay.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import helpers.ViewHelpers;

/**
 * The favourite live channels, reloaded whenever a favourite changes; a click plays the channel,
 * after the parental check when its category is locked.
 */
public class CanaisFavFragment extends Fragment implements CanaisListener {
    /**
     * Backing list shared with the adapter; it is only changed on the main thread, right before
     * notifyDataSetChanged, while the worker builds a separate list.
     */
    private final List<LiveChannel> favorites = new ArrayList<>();
    private CanaisAdapter adapter;
    /**
     * Any FAV_STATUS_CHANGED broadcast reloads the whole list; the intent's extras are not read.
     */
    private final BroadcastReceiver favStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadFavorites();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView rvFavorites = new RecyclerView(requireContext());
        // The column count comes from CanaisActivity2 for a 120 item width, and setColumns keeps
        // it at one or more.
        ViewHelpers.setColumns(CanaisActivity2.calculateNoOfColumns(requireContext(), 120), rvFavorites);
        adapter = new CanaisAdapter(requireContext(), favorites, this);
        rvFavorites.setAdapter(adapter);
        // Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
        // as the view.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(favStatusReceiver, new IntentFilter("FAV_STATUS_CHANGED"));
        loadFavorites();
        return rvFavorites;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(favStatusReceiver);
        super.onDestroyView();
    }

    private void loadFavorites() {
        Context context = requireContext().getApplicationContext();
        // A new single-thread executor for each load; the shutdown below still lets the queued
        // task run, after which the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            Set<String> ids = Utils.getFavorites(context);
            List<LiveChannel> channels = new ArrayList<>();
            // Every stored channel is scanned and kept when its stream_id is in the favourite set,
            // so the list follows table order, not the order of favouriting, and ids with no
            // stored channel are dropped.
            for (LiveChannel channel : AppDatabase.getInstance(context).liveChannelDao().getAll()) {
                if (ids.contains(channel.getStream_id())) {
                    channels.add(channel);
                }
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                favorites.clear();
                favorites.addAll(channels);
                adapter.notifyDataSetChanged();
            });
        });
        executor.shutdown();
    }

    @Override
    public void CanaisClickListener(LiveChannel channel) {
        Utils.openItem(requireContext(), channel, null, null, channel.getCategory_id());
    }
}
