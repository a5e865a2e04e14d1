package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.Formatter;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Countdown timer view that shows the remaining time as hh:mm:ss,
 * optionally wrapped by a format string set with {@link #setFormat(String)}.
 * <p>
 * <p>While visible and running, the timer updates its display every second.
 * </p>
 */
@RemoteViews.RemoteView
public class TimerCountdown extends TextView {
    /**
     * Compared against SystemClock.elapsedRealtime() in updateText, so it must be a time on that
     * clock, in ms.
     */
    private long base = -1;
    private long current = -1;

    private long recordedTime;
    private boolean started;
    private boolean visible;
    private boolean running;
    private OnTickListener onTickListener;
    private OnTickDownListener onTickDownListener;
    private String format;
    private Formatter formatter;
    private Locale locale;
    private StringBuilder formatBuilder;
    private Object[] formatArgs = new Object[1];
    private StringBuilder timeBuilder = new StringBuilder(8);

    private boolean formatWarned;

    /**
     * Initialize this TimerCountdown object.
     *
     * @param context the application environment
     */
    public TimerCountdown(Context context) {
        this(context, null, 0);
    }

    public TimerCountdown(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimerCountdown(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        setFormat("%s");

        resetBase();
    }

    /**
     * Reset the base to the current time and refresh the display.
     */
    private void resetBase() {
        // Uses the same elapsedRealtime clock that updateText subtracts from. started stays false,
        // so this sets the display without starting the tick loop.
        base = SystemClock.elapsedRealtime();

        updateText(base);
    }

    /**
     * Set the time that the countdown timer is relative to.
     *
     * @param base the base time
     */
    public void setBase(long base) {
        this.base = base;
        started = true;

        // updateText can reach zero and clear started, so it must run before updateRunning; an
        // already expired base then leaves the loop stopped.
        updateText(SystemClock.elapsedRealtime());

        notifyTick();

        updateRunning();
    }

    /**
     * Return the base time as set through {@link #setBase}.
     */
    public long getBase() {
        return base;
    }

    /**
     * Return the current time shown by this countdown timer.
     *
     * @return The current time value.
     */
    public long getCurrent() {
        // Remaining ms as of the last updateText, clamped at 0; it is not recomputed when read.
        return current;
    }

    /**
     * Sets the format string used for display. The formatted remaining time
     * is passed to it as the single argument.
     *
     * @param format A format string such as "Time left: %s".
     */
    public void setFormat(String format) {
        this.format = format;

        // Built once and reused for every format. The Formatter made in updateText writes into
        // this same builder, so replacing it would detach that Formatter. A null format shows the
        // bare time.
        if ((format != null) && (formatBuilder == null)) {
            formatBuilder = new StringBuilder(format.length() * 2);
        }
    }

    /**
     * Returns the current format string last set with {@link #setFormat}.
     *
     * @return The current format string.
     */
    public String getFormat() {
        return format;
    }

    /**
     * Sets the interface to be notified on every tick of the countdown timer.
     *
     * @param listener The interface that will be notified.  May be null to cancel
     *                 notification.
     */
    public void setOnTickListener(OnTickListener listener) {
        onTickListener = listener;
    }

    /**
     * Returns the current listener.  Null if no listener is set.
     *
     * @return The current listener.
     */
    public OnTickListener getOnTickListener() {
        return onTickListener;
    }

    /**
     * Sets the interface to be notified when the countdown timer reaches zero.
     *
     * @param listener The interface that will be notified.  May be null to cancel
     *                 notification.
     */
    public void setOnTickDownListener(OnTickDownListener listener) {
        onTickDownListener = listener;
    }

    /**
     * Returns the current listener.  Null if no listener is set.
     *
     * @return The current listener.
     */
    public OnTickDownListener getOnTickDownListener() {
        return onTickDownListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Only the tick loop stops; started is kept. The remaining time comes from the clock, so
        // reattaching shows the correct value rather than resuming where it paused.
        visible = false;

        updateRunning();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        visible = visibility == VISIBLE;

        updateRunning();
    }

    /**
     * Update the text on this view.
     */
    private synchronized void updateText(long now) {
        // Remaining ms. E.g. base 65000, now 5000, recordedTime 0 gives 60000, which shows as
        // 01:00 and is padded to 00:01:00. Clamped so an overdue timer shows zero.
        current = base - (now - recordedTime);
        if (current < 0) current = 0;

        // Truncated to whole seconds: 1999 ms shows as 00:00:01.
        long time = current / 1000;

        String text = DateUtils.formatElapsedTime(timeBuilder, time);

        if (format != null) {
            Locale loc = Locale.getDefault();
            // A Formatter keeps the locale it was built with, so it is rebuilt when the default
            // locale changes.
            if (formatter == null || !loc.equals(locale)) {
                locale = loc;
                formatter = new Formatter(formatBuilder, loc);
            }
            // Formatter appends to its builder, so clearing keeps earlier text out.
            formatBuilder.setLength(0);
            formatArgs[0] = text;
            try {
                formatter.format(format, formatArgs);
                text = formatBuilder.toString();
            } catch (IllegalFormatException ex) {
                if (!formatWarned) {
                    formatWarned = true;

                    Log.w(LOG_TAG, "Illegal format string: " + format);
                }
            }
        }

        // padTime gets the formatted text, not the bare time; with the default "%s" the two are
        // the same.
        setText(padTime(text));

        // Runs on every update that lands on zero. Clearing running without removing messages
        // still ends the loop, because the handler checks running before it reschedules.
        if (current == 0) {
            started = false;
            running = false;

            notifyTickDown();
        }
    }

    /**
     * formatElapsedTime gives MM:SS under an hour and H:MM:SS above, so 05:03 becomes 00:05:03 and
     * 1:02:03 becomes 01:02:03. Hours of 10 or more pass unchanged.
     */
    private String padTime(String time) {
        //hh:mm:ss
        if (time.contains(":") && time.split(":", -1).length == 2)
            time = "00:" + time;
            //h:mm:ss
        else if (time.contains(":") && time.split(":", -1).length == 3 && time.split(":", -1)[0].length() == 1)
            time = "0" + time;

        return time;
    }

    private void updateRunning() {
        boolean running = visible && started;

        // Acting only on a change stops repeated calls from posting a second TICK_WHAT message.
        if (running != this.running) {
            if (running) {
                updateText(SystemClock.elapsedRealtime());

                notifyTick();

                tickHandler.sendMessageDelayed(Message.obtain(tickHandler, TICK_WHAT), 1000);
            } else {
                tickHandler.removeMessages(TICK_WHAT);
            }

            this.running = running;
        }
    }

    /**
     * Notifies the listener specified in {@link #setOnTickListener}
     * of a tick.
     */
    void notifyTick() {
        if (onTickListener != null)
            onTickListener.onTick(this);
    }

    /**
     * Notifies the listener specified in {@link #setOnTickDownListener}
     * that the countdown reached zero.
     */
    void notifyTickDown() {
        if (onTickDownListener != null)
            onTickDownListener.onTickDown(this);
    }

    /**
     * Interface definition for a callback to be invoked on each tick of a
     * countdown timer.
     */
    public interface OnTickListener {
        /**
         * Invoked on each tick of the countdown timer.
         *
         * @param timerCountdown The countdown timer that ticked.
         */
        void onTick(TimerCountdown timerCountdown);
    }

    /**
     * Interface definition for a callback to be invoked when a countdown timer
     * reaches zero.
     */
    public interface OnTickDownListener {
        /**
         * Invoked when the countdown timer reaches zero.
         *
         * @param timerCountdown The countdown timer that reached zero.
         */
        void onTickDown(TimerCountdown timerCountdown);
    }

    private static final String LOG_TAG = "Chronometer";

    private static final int TICK_WHAT = 2;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view, so ticks
     * arrive on that thread.
     */
    private Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            if (running) {
                updateText(SystemClock.elapsedRealtime());

                notifyTick();

                // Each tick is rescheduled 1000 ms after it is handled, so delays add up. The text
                // is recomputed from the clock each time, so it stays accurate, though a second
                // can be skipped.
                sendMessageDelayed(Message.obtain(this, TICK_WHAT), 1000);
            }
        }
    };
}
