/*
 * Declares the Retrofit endpoints of the backup server, each addressed by user account and item
 * number. Every call returns Call<Void>, so callers act only on the HTTP status code.
 */
package de.soltavio.timevault.service.backup;

import okhttp3.RequestBody;

import de.soltavio.timevault.service.Item;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * REST Interface for all backup server calls.
 */
public interface BackupApi {
    @GET("uid/{uid}/item/{itemno}/status")
    Call<Void> fetchStatus(@Path("uid") String userAccount, @Path("itemno") long itemNo);

    @PUT("uid/{uid}/item/{itemno}/item")
    Call<Void> uploadItem(@Path("uid") String userAccount, @Path("itemno") long itemNo, @Body Item item);

    /**
     * A raw RequestBody is sent as it is, without the converter, so the caller supplies the media
     * type, the length and the streamed bytes.
     */
    @PUT("uid/{uid}/item/{itemno}/image")
    Call<Void> uploadImage(@Path("uid") String userAccount, @Path("itemno") long itemNo, @Body RequestBody image);

    @DELETE("uid/{uid}/item/{itemno}/delete")
    Call<Void> deleteItem(@Path("uid") String userAccount, @Path("itemno") long itemNo);
}
