package casa.android.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * <p>
 * A tailing log display text view, which allocates color for date/time and message.
 * </p>
 * <p>
 * Should be defined with an <code>id</code> in the XML file. Handles instance states. Requires a <code>ScrollView</code> to deal
 * with the scrollbar.
 * </p>
 * 
 */
public class LogView extends AppCompatTextView {

    /**
     * SimpleDateFormat is not thread-safe; this static instance is only safe while log is called
     * on the UI thread.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
    private ScrollView scrollView;

    public LogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The scrolling movement method lets the text scroll inside its own view.
        super.setMovementMethod(new ScrollingMovementMethod());
    }

    public void setScrollView(ScrollView scrollView) { this.scrollView = scrollView; }

    /**
     * Shorthand for {@link #log(String, int, int, boolean)} with <code>nl</code> set to true
     */
    public void log(String msg, int dt_color, int msg_color) { log(msg, dt_color, msg_color, true); }

    public void log(String msg, int dt_color, int msg_color, boolean nl) {
        String date_time_str = DATE_FORMAT.format(System.currentTimeMillis()) + " ";
        Spannable formatted = new SpannableString(date_time_str);
        formatted.setSpan(new ForegroundColorSpan(dt_color), 0, formatted.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The time and the message are appended as two spans, so each keeps its own color.
        super.append(formatted);
        formatted = new SpannableString(msg + (nl ? "\n" : ""));
        formatted.setSpan(new ForegroundColorSpan(msg_color), 0, formatted.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        super.append(formatted);
        // setScrollView must be called before the first log, or this throws NullPointerException.
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        // The text is saved by hand so the log survives a configuration change; this is why the
        // view needs an id.
        b.putCharSequence("text", getText());
        b.putParcelable("super", super.onSaveInstanceState());
        return b;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle made by onSaveInstanceState has the text; any other state goes straight to
        // the superclass.
        if (state instanceof Bundle) {
            setText(((Bundle) state).getCharSequence("text"));
            super.onRestoreInstanceState(((Bundle) state).getParcelable("super"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }
}
