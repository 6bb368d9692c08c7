/*
 * Lazily builds shared objects by key and keeps them in static maps. start registers a provider
 * for the background Looper, and get returns the stored object or, on first use, asks the provider
 * and stores what it returns. The background HandlerThread therefore starts on the first get for
 * that key, not in start, and start must run before that get.
 */
package com.symevia.nnpredict;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Dependency {

    /**
     * Key has no equals or hashCode, so map lookups match by identity and must pass this same
     * instance.
     */
    public static Key<Looper> backgroundLooper = new Key<>("background_looper");
    private static Dependency instance;
    private boolean started = false;
    private static Map<Object, Provider> providers = new HashMap<>();
    private static Map<Object, Object> instances = new HashMap<>();

    public static Dependency getInstance() {
        synchronized (Dependency.class){
            if(instance == null){
                instance = new Dependency();
            }
            return instance;
        }

    }

    private Dependency(){

    }

    /**
     * With no provider registered for the key, the map lookup yields null and this call throws
     * NullPointerException.
     */
    private static <T> T provide(Key<T> key){
        return (T) providers.get(key).get();
    }

    public void start(){
        // A second start only logs, so the provider map is filled once.
        if(started){
            Log.i("Dependency", "dependency already started.");
            return;
        }
        started = true;
        providers.put(backgroundLooper, new Provider() {
            Looper createLooper(){
                HandlerThread thread = new HandlerThread("trioBg", Process.THREAD_PRIORITY_BACKGROUND);
                thread.start();
                return thread.getLooper();
            }
            @Override
            public Object get() {
                return createLooper();
            }
        });
    }

    public static <T> T get(Key<T> key){
        // Example: the first get(backgroundLooper) finds nothing stored, starts a thread and
        // stores its Looper; later calls return that same Looper.
        T dep = (T) instances.get(key);
        if(dep == null){
            dep = provide(key);
            instances.put(key,dep);
        }
        return dep;
    }

    public static class Key<V> {
        private String name;

        private Key(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private interface Provider<T>{
        T get();
    }
}
