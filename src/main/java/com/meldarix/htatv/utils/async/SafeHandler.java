/*
 * Hands out Handler instances through static factories that mirror four Handler constructors, each
 * backed by a private static nested subclass. Being static, the subclass holds no reference to an
 * enclosing instance, so a handler obtained here carries no hidden link to the object that
 * requested it.
 */
package com.meldarix.htatv.utils.async;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class SafeHandler {

    private SafeHandler() { }

    @NonNull
    public static Handler get() {
        // With no looper given, the handler binds to the calling thread's looper, as the plain
        // Handler constructor does.
        return new NestedStaticHandler();
    }

    @NonNull
    public static Handler get(@Nullable Handler.Callback callback) {
        return new NestedStaticHandler(callback);
    }

    @NonNull
    public static Handler get(@NonNull Looper looper) {
        return new NestedStaticHandler(looper);
    }

    @NonNull
    public static Handler get(@NonNull Looper looper, @Nullable Handler.Callback callback) {
        return new NestedStaticHandler(looper, callback);
    }

    private static class NestedStaticHandler extends Handler {

        public NestedStaticHandler() {
            super();
        }

        public NestedStaticHandler(@Nullable Handler.Callback callback) {
            super(callback);
        }

        public NestedStaticHandler(@NonNull Looper looper) {
            super(looper);
        }

        public NestedStaticHandler(@NonNull Looper looper, @Nullable Handler.Callback callback) {
            super(looper, callback);
        }
    }
}
