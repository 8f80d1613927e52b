// Host app stand-in: the host's API factory (obfuscated s2.d): builds s2.a on Retrofit with Gson for a
// provider base URL.
package s2;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class d {
    private d() {
    }

    public static a a(String url) {
        return new Retrofit.Builder()
                .baseUrl(url.endsWith("/") ? url : url + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(a.class);
    }
}
