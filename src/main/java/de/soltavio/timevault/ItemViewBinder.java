/*
 * Fills one item row with its thumbnail, countdown, show and submit times, lock icons and online
 * backup status. A medium date-time DateFormat is shared by all bindings and rebuilt whenever a
 * locale or time zone change broadcast arrives. The receiver for those broadcasts is registered in
 * the constructor, so each binder must get one unregister() call when its owner is done with it.
 * bindItem does the full binding, and bindTimeLeft rewrites only the countdown text, so a ticking
 * display can be refreshed without rebinding the whole row. Both hide the countdown unless the
 * item is shown or its end-time mode is showIt.
 */
package de.soltavio.timevault;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.soltavio.timevalut.R;
import de.soltavio.timevault.service.Item;

import java.text.DateFormat;
import java.util.concurrent.TimeUnit;

class ItemViewBinder {

    private Context context;

    private DateFormat dateFormat;

    /**
     * DateFormat.getDateTimeInstance takes the default locale and time zone when it is created, so
     * a new instance is needed after either one changes.
     */
    private final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDateFormat();
        }
    };

    ItemViewBinder(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        context.registerReceiver(timeChangeReceiver, filter);
        // Builds the first format here so bindItem never sees a null dateFormat before any
        // broadcast arrives.
        updateDateFormat();
    }

    private void updateDateFormat() {
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    }

    /**
     * Splits the milliseconds into days, hours, minutes and seconds by removing each unit's whole
     * part in turn. For example, 90061000 ms gives 1 d, leaving 3661000, then 1 h, leaving 61000,
     * then 1 min, leaving 1000, then 1 s. Zero or negative input returns the "none" string.
     */
    private String formatTimeLeft(long t) {
        if (t > 0) {
            long d = TimeUnit.MILLISECONDS.toDays(t);
            t = t - TimeUnit.DAYS.toMillis(d);
            long h = TimeUnit.MILLISECONDS.toHours(t);
            t = t - TimeUnit.HOURS.toMillis(h);
            long min = TimeUnit.MILLISECONDS.toMinutes(t);
            t = t - TimeUnit.MINUTES.toMillis(min);
            long s = TimeUnit.MILLISECONDS.toSeconds(t);
            // The plural quantity is the day count cast to int. The h_m_s form is chosen when days
            // are 0, but all four values are passed either way.
            return context.getResources().getQuantityString(
                    d > 0 ? R.plurals.d_h_m_s : R.plurals.h_m_s, (int) d,
                    d, h, min, s);
        }
        return context.getString(R.string.none);
    }

    /**
     * Android throws IllegalArgumentException when asked to unregister a receiver that is not
     * registered, so call this only once per binder.
     */
    void unregister() {
        context.unregisterReceiver(timeChangeReceiver);
    }

    void bindItem(View view, Item item, long timeLeft) {

        byte[] thumb = item.getThumb();
        // If there is no thumbnail, the ImageView is not touched.
        if (thumb != null) {
            ((ImageView) view.findViewById(R.id.imgThumb))
                    .setImageBitmap(BitmapFactory.decodeByteArray(thumb, 0, thumb.length));
        }

        TextView tvShowTime = view.findViewById(R.id.tvShowTime);
        // Uses the same visibility rule as bindTimeLeft. When it fails, both the countdown and the
        // show time read "_hidden_".
        if (item.isShown() || item.getShowEndTimeMode() == Item.ShowEndTimeMode.showIt) {
            bindTimeLeft(view, item, timeLeft);
            tvShowTime.setText(dateFormat.format(item.getShowTime()));
        } else {
            ((TextView) view.findViewById(R.id.tvTimeLeft)).setText(R.string._hidden_);
            tvShowTime.setText(R.string._hidden_);
        }

        ((TextView) view.findViewById(R.id.tvSubmittedTime))
                .setText(dateFormat.format(item.getSubmitTime()));

        // Exactly one of the locked and unlocked icons is visible, chosen by isShown().
        view.findViewById(R.id.imgLocked).setVisibility(item.isShown()?View.GONE:View.VISIBLE);
        view.findViewById(R.id.imgUnlocked).setVisibility(item.isShown()?View.VISIBLE:View.GONE);
        int onlineBackupVisibility = View.GONE;
        // The backup row appears when a backup was requested or the status is anything other than
        // noBackupRequested.
        if (item.isOnlineBackupRequested() ||
                item.getOnlineBackup() != Item.OnlineBackupStatus.noBackupRequested) {
            onlineBackupVisibility = View.VISIBLE;
        }
        view.findViewById(R.id.trOnlineBackup).setVisibility(onlineBackupVisibility);
        if (onlineBackupVisibility == View.VISIBLE) {
            int txt;
            int icon;
            // The default branch handles noBackupRequested, which reaches this point when a backup
            // was requested but the status has not moved on, as well as any status not listed.
            switch (item.getOnlineBackup()) {
                case online:
                case imageSent: {
                    txt = R.string.onlinebackup_online;
                    icon = R.drawable.checked_green;
                    break;
                }
                case itemSentNeedToSendImage:
                case waitingForSend: {
                    txt = R.string.onlinebackup_waiting_for_send;
                    icon = R.drawable.clock_blue;
                    break;
                }
                case deletionRequestSent: {
                    txt = R.string.onlinebackup_deleting;
                    icon = R.drawable.cross_red;
                    break;
                }
                default: {
                    txt = R.string.onlinebackup_no_backup_requested;
                    icon = R.drawable.cross_green;
                }
            }
            ((TextView) view.findViewById(R.id.tvOnlineBackupStatus)).setText(txt);
            view.findViewById(R.id.vOnlineBackupStatusIndicator).setBackgroundResource(icon);
        }
    }

    /**
     * When the time is hidden, this leaves the text unchanged and relies on bindItem having
     * already written "_hidden_".
     */
    void bindTimeLeft(View view, Item item, long timeLeft) {
        TextView tvShowTimeLeft = view.findViewById(R.id.tvTimeLeft);
        if (item.isShown() || item.getShowEndTimeMode() == Item.ShowEndTimeMode.showIt) {
            tvShowTimeLeft.setText(formatTimeLeft(timeLeft));
        }
    }
}
