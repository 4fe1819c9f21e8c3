package casa.android.util;

import android.app.Activity;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.PrintStream;

/**
 * Print stream routing printed messages to logcat and to a <code>LogView</code> of the activity.
 */
public class AndroidPrintStream extends PrintStream {

    private final int logColor, timeColor;
    private final LogView logView;
    private final Activity activity;

    public AndroidPrintStream(Activity activity, LogView logView, int timeColor, int logColor) throws FileNotFoundException {
        // The file stream is never written to; print is overridden to send text to logcat and the
        // view.
        super("/dev/null");
        this.activity = activity;
        this.logView = logView;
        this.timeColor = timeColor;
        this.logColor = logColor;
    }

    @Override
    public void print(String msg) {
        Log.v("Bluetooth gateway", msg);
        if ((activity != null) && (logView != null)) {
            // skip the leading date prefix, the LogView adds its own time
            int DATE_LEN = 25;
            final String s;
            if (msg.length() >= DATE_LEN) s = msg.substring(DATE_LEN); else s = msg;
            // LogView changes its widgets, so the append is posted to the UI thread.
            activity.runOnUiThread(() -> { logView.log(s, timeColor, logColor, false); });
        }
    }

    @Override
    public void println(String msg) { print(msg + '\n'); }

}
