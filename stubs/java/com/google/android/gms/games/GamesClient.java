package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Play Games services' GamesClient (not the real SDK): shows no popups, so the popup view is only accepted. */
public class GamesClient {
    GamesClient() {}

    public Task<Void> setViewForPopups(View view) {
        return Tasks.forResult(null);
    }
}
