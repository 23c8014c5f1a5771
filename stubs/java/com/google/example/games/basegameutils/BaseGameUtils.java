package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

/** Stand-in for the Play Games samples' BaseGameUtils helper (not the real library): only showAlert, an AlertDialog with the message and an OK button. */
public class BaseGameUtils {
    public static void showAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).create().show();
    }
}
