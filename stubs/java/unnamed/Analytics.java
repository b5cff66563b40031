package unnamed;

import android.os.Bundle;
import android.util.Log;

/**
 * STAND-IN for the analytics service, which cannot be had here: each event is written to the log
 * under the tag "Analytics".
 */
public class Analytics {
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder(name);
        for (String key : params.keySet()) {
            text.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i("Analytics", text.toString());
    }
}
