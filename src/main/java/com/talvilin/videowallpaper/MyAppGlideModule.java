/*
 * Glide calls registerComponents while building its registry. The OkHttp client created there then
 * serves every remote GlideUrl load as an InputStream, with its interceptor running once per
 * outgoing request before the network call.
 */
package com.talvilin.videowallpaper;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Makes Glide fetch remote images through an OkHttp client that sends the
 * app's own User-Agent header.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {

	@Override
	public void registerComponents(Context context, Glide glide, Registry registry) {
		// One client is built per registry, so all image requests share its connection pool and
		// interceptor. The 15 s limits cap each connection attempt and each wait for data.
		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
		clientBuilder.addInterceptor(new UserAgentInterceptor(context.getPackageName() + "/ get wallpaper - Glide"));
		clientBuilder.readTimeout(15, TimeUnit.SECONDS);
		clientBuilder.connectTimeout(15, TimeUnit.SECONDS);

		OkHttpClient client = clientBuilder.build();
		// replace drops Glide's default GlideUrl-to-InputStream loaders, so no image request
		// bypasses this client.
		registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
	}

	/**
	 * Holds one fixed header value, reused for every request the client sends.
	 */
	public class UserAgentInterceptor implements Interceptor {

		private final String userAgent;

		public UserAgentInterceptor(String userAgent) {
			this.userAgent = userAgent;
		}

		@Override
		public Response intercept(Interceptor.Chain chain) throws IOException {
			Request.Builder requestBuilder = chain.request().newBuilder();
			// header() overwrites any User-Agent already on the request instead of adding a second
			// one. newBuilder leaves the original immutable request unchanged.
			requestBuilder.header("User-Agent", userAgent);
			return chain.proceed(requestBuilder.build());
		}
	}
}
