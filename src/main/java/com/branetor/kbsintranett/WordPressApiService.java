/*
 * Retrofit interface that declares the app's HTTP calls. Its relative paths resolve against the
 * base URL the Retrofit client was built with. It covers the standard wp/v2 posts route, custom
 * kbs/v1 routes (handbook, forms, calendar, login, page-id lookup) and gf/v2 routes for form
 * submissions and entries. Each method returns a Call that the caller runs with enqueue or
 * execute.
 */
package com.branetor.kbsintranett;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface WordPressApiService {
    /**
     * The query parameters are fixed in the path. _embed asks WordPress to include linked
     * resources in each post.
     */
    @GET("wp-json/wp/v2/posts?per_page=10&_embed")
    Call<List<WpPost>> getPosts();

    // Henter alle nyheter (opp til 50 saker)
    @GET("wp-json/wp/v2/posts?per_page=50&_embed")
    Call<List<WpPost>> getAllPosts();

    @GET("wp-json/kbs/v1/handbook")
    Call<List<HandbookItem>> getHandbookItems();

    @GET("wp-json/kbs/v1/handbook/{id}")
    Call<HandbookPage> getHandbookPage(@Path("id") int id);

    @GET("wp-json/kbs/v1/forms")
    Call<List<GravityForm>> getFormsList();
    
    @GET("wp-json/kbs/v1/calendar/events")
    Call<List<CalendarEvent>> getCalendarEvents();

    @POST("wp-json/kbs/v1/login")
    Call<LoginResponse> googleLogin(@Body LoginRequest loginRequest);

    @GET("wp-json/kbs/v1/forms/{id}")
    Call<GravityForm> getForm(@Path("id") int formId);

    /**
     * JSON submission to the same route that the multipart variant below posts to.
     */
    @POST("wp-json/gf/v2/forms/{id}/submissions")
    Call<JsonElement> submitForm(@Path("id") int formId, @Body FormSubmission body);

    /**
     * The map holds the text fields and the list holds the file parts.
     */
    @Multipart
    @POST("wp-json/gf/v2/forms/{id}/submissions")
    Call<JsonElement> submitMultipartForm(
            @Path("id") int formId, 
            @PartMap Map<String, RequestBody> data, 
            @Part List<MultipartBody.Part> files
    );

    /**
     * "paging[page_size]" is sent as a literal parameter name.
     */
    @GET("wp-json/gf/v2/entries")
    Call<GravityEntryResponse> getEntries(
            @Query("form_ids") int formId,
            @Query("search") String search,
            @Query("paging[page_size]") int pageSize
    );

    @GET("wp-json/gf/v2/entries/{entry_id}")
    Call<JsonElement> getSingleEntry(@Path("entry_id") String entryId);

    /**
     * The Java parameter is called slug, but it is sent as the url query parameter.
     */
    @GET("wp-json/kbs/v1/lookup-id")
    Call<JsonObject> lookupPageId(@Query("url") String slug);

}
