package com.rensario.imajournalist.Connection;

import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceCreator {
    private static final String BASE_URL = "https://backend.example/api/";

    static HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();

    private static final Retrofit.Builder builder = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create());

    private static final Retrofit retrofit = builder.build();

    public static <S> S CreateService(Class<S> serviceClass){
        return retrofit.create(serviceClass);
    }
}
