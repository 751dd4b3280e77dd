/*
 * Retrofit declaration of one multipart upload: cloudName fills the path, the file and the upload
 * preset go as separate parts, and the reply is read as a Gson JsonObject.
 */
package com.example.localapp;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface CloudinaryApi {
    @Multipart
    @POST("{cloud_name}/image/upload")
    Call<JsonObject> subirImagen(
            @Path("cloud_name") String cloudName,
            @Part MultipartBody.Part file,
            @Part MultipartBody.Part upload_preset
    );
}
