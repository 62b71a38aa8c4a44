package com.rensario.imajournalist.Connection;

import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceCreator {
    // The server address is a setting (system property api.base_url); tests and the start point it at this machine.
    private static final String BASE_URL = System.getProperty("api.base_url", "https://backend.example/api/");

    static HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();

    private static final Retrofit.Builder builder = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create());

    private static final Retrofit retrofit = builder.build();

    public static <S> S CreateService(Class<S> serviceClass){
        return retrofit.create(serviceClass);
    }
}
