/*
 * Base activity that subclasses must extend to supply callbacks for game-services connection,
 * snapshot loading and data, achievement reporting, and the two connection notifications. The one
 * concrete method resolves a string resource by its name at runtime, so callers can pass names
 * rather than compiled ids.
 */
package com.dalletor.common;

import android.content.Context;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;

public abstract class GameServicesActivity extends AppCompatActivity {
    public abstract void onGameServicesConnected();
    public abstract boolean shouldLoadFromSnapshot();
    public abstract void onSnapshotDataReceived(byte[] data);
    public abstract void achievementReportedCallback(String achievementId, int viewId);
    public abstract void notifyJNIOfConnecting();
    public abstract void notifyJNIOfConnEnded();

    /**
     * Looks the name up as a string resource in the app's own package. It returns an empty string
     * when getIdentifier yields 0 or when any Throwable occurs; the error is logged, not rethrown.
     */
    public String getStringByStringId(String name){
        String rtnStr = "";
        try {
            Context ctx = getApplicationContext();
            Resources resources = ctx.getResources();
            String pkgName = getPackageName();
            int id = resources.getIdentifier(name, "string", pkgName);
            if (id != 0){
                rtnStr = resources.getString(id);
            }
        } catch(Throwable t){
            Utils.printException(t);
        }
        return rtnStr;
    }
}
