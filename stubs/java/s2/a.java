// Host app stand-in: the host's Retrofit API interface (obfuscated s2.a) on the provider's Xtream
// player_api.php; every such method takes the user name and password. Each list has a GET call and a POST
// (form) call the host falls back to. The last two are the host's own sources: its app info and its
// sports guide's events.
package s2;

import com.fenvozo.glass.SportsEvent;
import com.fenvozo.livestore.models.AppInfoModel;
import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.MovieModel;
import com.fenvozo.livestore.models.SeriesModel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface a {
    @GET("player_api.php?action=get_live_categories")
    Call<List<CategoryModel>> c(@Query("username") String user, @Query("password") String pass);

    @GET("player_api.php?action=get_live_streams")
    Call<List<EPGChannel>> j(@Query("username") String user, @Query("password") String pass);

    @FormUrlEncoded
    @POST("player_api.php?action=get_live_streams")
    Call<List<EPGChannel>> o(@Field("username") String user, @Field("password") String pass);

    @GET("player_api.php?action=get_vod_streams")
    Call<List<MovieModel>> i(@Query("username") String user, @Query("password") String pass);

    @FormUrlEncoded
    @POST("player_api.php?action=get_vod_streams")
    Call<List<MovieModel>> h(@Field("username") String user, @Field("password") String pass);

    @GET("player_api.php?action=get_series")
    Call<List<SeriesModel>> k(@Query("username") String user, @Query("password") String pass);

    @FormUrlEncoded
    @POST("player_api.php?action=get_series")
    Call<List<SeriesModel>> l(@Field("username") String user, @Field("password") String pass);

    @GET("app_info.php")
    Call<AppInfoModel> appInfo(@Query("mac") String mac);

    @GET("sports.php")
    Call<List<SportsEvent>> sports();
}
