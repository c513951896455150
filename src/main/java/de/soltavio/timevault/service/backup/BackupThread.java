/*
 * Works through a queue of backup actions for one user against the REST server. Each queued item
 * starts as an analyse action; checkStatus reads the server status and queues a create, update or
 * delete. Those methods move the item through OnlineBackupStatus values and store each confirmed
 * step via notifyItemChanged, which also tells the listeners. run drains the queue until it is
 * empty or a stop is requested, marks the run unhealthy on any failed action, then calls
 * onFinished. Other threads may add items during a run, since the queue is a LinkedBlockingQueue.
 */
package de.soltavio.timevault.service.backup;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;
import okio.BufferedSink;

import de.soltavio.timevalut.R;
import de.soltavio.timevault.service.Item;
import de.soltavio.timevault.service.database.ItemStore;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Background thread that backups the item data to the cloud server.
 */

public class BackupThread extends Thread {
    private final ItemStore itemStore;
    private final BackupApi api;
    private final String baseUrl;
    private final String uid;
    /**
     * Consumed by run() and filled from other threads through queueItem and handOverTo.
     */
    private final LinkedBlockingQueue<BackupAction> actions = new LinkedBlockingQueue<>();
    /**
     * volatile so the loop sees the flag that requestStop sets from another thread.
     */
    private volatile boolean stopRequested = false;
    private List<BackupListener> listeners = new ArrayList<>();
    private Runnable onFinished;
    /**
     * Set true when run() starts and false on any failed action; a thread that was never started
     * reads false.
     */
    private boolean healthy;

    public BackupThread(Context context, ItemStore itemStore, String uid) {
        this.itemStore = itemStore;
        this.uid = uid;
        // baseUrl must be set before createApi, which reads it.
        baseUrl = context.getString(R.string.backup_rest_base_url);
        api = createApi(context);
    }

    public void addListener(BackupListener listener) {
        listeners.add(listener);
    }

    public void queueItem(Item item) {
        // A LinkedBlockingQueue may be changed while it is iterated. Any queued action for the
        // same item id is dropped so only the fresh analyse remains: [create #5, analyse #7] plus
        // item #5 gives [analyse #7, analyse #5]. An action that run() has already taken is not
        // affected.
        for (BackupAction action : actions) {
            if(action.getItem().getId() == item.getId()) {
                actions.remove(action);
            }
        }
        actions.offer(new BackupAction(BackupAction.ActionType.analyse, item));
    }

    public boolean isHealthy() {
        return healthy;
    }

    /**
     * Carries the operation label and the unexpected HTTP code.
     */
    private static class BackupServerException extends Exception {
        BackupServerException(String operation, int code) {
            super("Backup server failure: " + operation + " code: " + code);
        }
    }

    private BackupApi createApi(Context context) {
        OkHttpClient.Builder b = new OkHttpClient.Builder();

        final boolean debugHttp = context.getResources().getBoolean(R.bool.http_debug_logging);

        // With the resource flag set, full request and response bodies are logged.
        if (debugHttp) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            b.addInterceptor(logging);
        }

        OkHttpClient client = b.build();

        Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                // Dates are written and read at second precision with a numeric zone offset such
                // as +0100.
                final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    out.value(format.format(value));
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    try {
                        return format.parse(in.nextString());
                    } catch (ParseException e) {
                        // Wrapping the ParseException fits TypeAdapter's signature, which throws
                        // only IOException.
                        throw new IOException("cannot parse date", e);
                    }
                }
            }).create();

        return new Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(client)
            .build()
            .create(BackupApi.class);
    }

    private void deleteItem(Item item) throws IOException, BackupServerException {
        Call<Void> caller = api.deleteItem(uid, item.getId());

        // The status is set in memory before the call and stored only on a 200, so a failed
        // request leaves the store unchanged.
        item.setOnlineBackup(Item.OnlineBackupStatus.deletionRequestSent);
        Response<Void> response = caller.execute();

        if (response.code() == 200) {
            item.setOnlineBackup(Item.OnlineBackupStatus.noBackupRequested);
            notifyItemChanged(item);
        } else {
            throw new BackupServerException("creating item", response.code());
        }
    }

    private void notifyItemChanged(Item item) {
        // The store is updated before the listeners run, so they see the saved state.
        itemStore.update(item);
        for (BackupListener listener : listeners) {
            listener.onItemChanged(item);
        }
    }

    boolean hasPendingActions() {
        return !actions.isEmpty();
    }

    /**
     * Queues the items of the actions left in this thread in the next one.
     */
    void handOverTo(BackupThread next) {
        // Each leftover becomes a fresh analyse action in next, because queueItem always queues
        // analyse, so the server status is checked again.
        for (BackupAction action : actions) {
            next.queueItem(action.getItem());
        }
    }

    void removeListener(BackupListener listener) {
        listeners.remove(listener);
    }

    private void sendImage(final Item item) throws IOException, BackupServerException {

        Call<Void> call = api.uploadImage(uid, item.getId(), new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("image/jpeg");
            }

            @Override
            public long contentLength() throws IOException {
                // The length comes from the store, so it has to match the bytes that writeTo
                // streams.
                return itemStore.getImageSize(item.getId());
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // The image stream is opened anew on each writeTo and closed by
                // try-with-resources; read returns -1 at the end, which ends the copy.
                try (InputStream imageStream = itemStore.openImage(item.getId())) {
                    byte[] buffer = new byte[4096];
                    int readLen;
                    while((readLen = imageStream.read(buffer, 0, buffer.length)) >= 0) {
                        sink.write(buffer, 0, readLen);
                    }
                }
            }
        });


        // Only a 201 makes the item online; any other code throws and leaves imageSent in memory.
        item.setOnlineBackup(Item.OnlineBackupStatus.imageSent);
        Response<Void> response = call.execute();

        if (response.code() == 201) {
            item.setOnlineBackup(Item.OnlineBackupStatus.online);
            notifyItemChanged(item);
        } else {
            throw new BackupServerException("creating item", response.code());
        }
    }

    private void sendItem(Item item) throws IOException, BackupServerException {
        Call<Void> call = api.uploadItem(uid, item.getId(), item);

        item.setOnlineBackup(Item.OnlineBackupStatus.itemSent);
        Response<Void> response = call.execute();

        // 201 leads to itemSentNeedToSendImage; 200 keeps itemSent, which the update branch of
        // processAction turns into online.
        switch (response.code()) {
            case 201:
                item.setOnlineBackup(Item.OnlineBackupStatus.itemSentNeedToSendImage);
                notifyItemChanged(item);
                break;
            case 200:
                item.setOnlineBackup(Item.OnlineBackupStatus.itemSent);
                notifyItemChanged(item);
                break;
            default:
                throw new BackupServerException("creating item", response.code());
        }
    }

    public void setOnFinished(Runnable onFinished) {
        this.onFinished = onFinished;
    }

    public void requestStop() {
        // The flag ends the loop before the next action, and interrupt() wakes a blocked take().
        stopRequested = true;
        interrupt();
    }

    private void checkStatus(Item item) throws IOException, BackupServerException {
        Call<Void> caller = api.fetchStatus(uid, item.getId());
        Response<Void> response = caller.execute();

        // The reply picks the next step: 200 queues delete when no backup is requested, else
        // update. 404 queues create when a backup is requested; otherwise it only marks a deleted
        // item noBackupRequested. 420 queues create or delete by the same flag, and any other code
        // throws.
        switch (response.code()) {
            case 200:
                if (!item.isOnlineBackupRequested()) {
                    actions.offer(new BackupAction(BackupAction.ActionType.delete, item));
                } else {
                    actions.offer(new BackupAction(BackupAction.ActionType.update, item));
                }
                break;
            case 404:
                if (item.isOnlineBackupRequested()) {
                    actions.offer(new BackupAction(BackupAction.ActionType.create, item));
                } else if (item.isDeleted()) {
                    item.setOnlineBackup(Item.OnlineBackupStatus.noBackupRequested);
                    notifyItemChanged(item);
                }
                break;
            case 420:
                if (item.isOnlineBackupRequested()) {
                    actions.offer(new BackupAction(BackupAction.ActionType.create, item));
                } else {
                    actions.offer(new BackupAction(BackupAction.ActionType.delete, item));
                }
                break;
            default:
                throw new BackupServerException("getItemStatus", response.code());
        }
    }

    @Override
    public void run() {
        // The manager reads this flag in the finish callback to decide whether a replacement
        // thread is needed.
        healthy = true;
        while (!stopRequested && !actions.isEmpty()) {

            while (!stopRequested && !actions.isEmpty()) {
                BackupAction action = null;
                try {
                    action = actions.take();
                    processAction(action);
                } catch (Exception e) {
                    Log.w("BackupServiceThread", "exception while backup action " + action, e);
                    healthy = false;
                }
            }
        }

        // onFinished runs on this backup thread after the loop ends.
        if(onFinished != null) {
            onFinished.run();
        }
    }

    private void processAction(BackupAction action) throws IOException, BackupServerException {
        switch (action.getType()) {
            case update:
                sendItem(action.getItem());
                // Only a 200 reply leaves itemSent here; a 201 leaves itemSentNeedToSendImage, and
                // an update sends no image.
                if (action.getItem().getOnlineBackup() == Item.OnlineBackupStatus.itemSent) {
                    action.getItem().setOnlineBackup(Item.OnlineBackupStatus.online);
                    notifyItemChanged(action.getItem());
                }
                break;
            case create:
                // create sends the image after the item whether the item call got 200 or 201; an
                // exception in sendItem skips the image.
                sendItem(action.getItem());
                sendImage(action.getItem());
                break;
            case delete:
                deleteItem(action.getItem());
                break;
            case analyse:
                checkStatus(action.getItem());
                break;
            default:
                break;
        }
    }

    /**
     * Pairs an action type with its item; toString feeds the failure log in run().
     */
    public static class BackupAction {
        private ActionType type;
        private Item item;

        BackupAction(ActionType type, Item item) {
            this.type = type;
            this.item = item;
        }

        public Item getItem() {
            return item;
        }

        ActionType getType() {
            return type;
        }

        @Override
        public String toString() {
            return "Action{" +
                    "type=" + type +
                    ", item=" + item +
                    '}';
        }

        enum ActionType {
            /**
             * Only analyse is queued from outside; create, update and delete come from
             * checkStatus.
             */
            analyse, create, update, delete
        }
    }
}
