/*
 * Declares the two Retrofit POST endpoints used by the API classes: a v2 form that takes the
 * action in the path and a v1 form that takes it in the body.
 */
package net.valnerel.cmapi.network;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public interface ApiService {



    /**
     * The action name fills the path segment, buildParams supplies the query, and the Gson
     * converter serializes the body map as JSON.
     */
    @POST("v2/agapi/{action}")
    Call<ResponseBody> postAgApiAction(@Path("action") String action,
                                       @QueryMap HashMap<String, String> params,
                                       @Body Map<String, Object> body);
    /**
     * Used with an "action" key in the body, as AuthClientApi does for "requestqrcode" and
     * "askifscan".
     */
    @POST("v1/agapi")
    Call<ResponseBody> postAgApi(@QueryMap HashMap<String, String> params,
                                 @Body Map<String, Object> body);

}
