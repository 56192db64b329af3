/*
 * Lists the saved playlists by username and opens LoginActivity with the tapped Playlist in the
 * "playlist" extra.
 */
package com.torvotra.netplay.activities.mobile;

import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.torvotra.netplay.LoginActivity;
import com.torvotra.netplay.models.Playlist;
import com.torvotra.netplay.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/** The saved playlists; tapping one opens LoginActivity to edit it. */
public class PlaylistsManagerMobile extends AppCompatActivity {
    @Override
    protected void onResume() {
        super.onResume();
        List<Playlist> playlists = Utils.getPlaylists(this);
        List<String> usernames = new ArrayList<>();
        for (Playlist playlist : playlists) {
            usernames.add(playlist.getUsername());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, usernames));
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, LoginActivity.class).putExtra("playlist", playlists.get(position))));
        setContentView(list);
    }
}
