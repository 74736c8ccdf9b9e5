/*
 * The context is set only in onCreate, so context() returns null before the application is
 * created; the cached pool exists from class load and is shared by callers such as GifView.
 */
package com.melsatec.online;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: holds the application context and a pool for background work.
 */
public class APP extends Application {

    private static Context context;
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context context() {
        return context;
    }

    public static ExecutorService threadPool() {
        return threadPool;
    }
}
