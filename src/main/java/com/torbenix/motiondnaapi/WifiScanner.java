package com.torbenix.motiondnaapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shares one Wi-Fi scan schedule among all listeners of the process. Each listener registers with
 * the scan rate it wants, and the platform is asked to scan at the smallest of them: with one
 * listener at 5000 ms and another at 60000 ms, a scan starts every 5 s and both get every result.
 * The schedule starts with the first listener and stops when the last one leaves.
 */
public class WifiScanner {

    public interface Listener {
        void onScanResult(List<ScanResult> scanResults);
    }

    private static final String TAG = WifiScanner.class.getSimpleName();

    // Listeners with the scan rate in milliseconds that each asked for, in registration order.
    private static final Map<Listener, Long> listeners = new LinkedHashMap<>();
    private static long minScanRate;
    private static Context context;
    private static WifiManager wifiManager;
    private static Handler handler;

    // Hands the results of each finished scan to every listener, on the main thread.
    private static final BroadcastReceiver scanResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            List<ScanResult> scanResults = wifiManager.getScanResults();
            for (Listener listener : new ArrayList<>(listeners.keySet())) {
                listener.onScanResult(scanResults);
            }
        }
    };

    // Starts a scan, then schedules the next one after the current minimum rate.
    private static final Runnable scan = new Runnable() {
        @Override
        public void run() {
            if (!wifiManager.startScan()) {
                Log.v(TAG, "Wi-Fi scan was not started");
            }
            handler.postDelayed(this, minScanRate);
        }
    };

    public static synchronized void addListener(Context appContext, Listener listener, long scanRateInMs) {
        boolean first = listeners.isEmpty();
        listeners.put(listener, scanRateInMs);
        if (first) {
            context = appContext.getApplicationContext();
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            handler = new Handler(Looper.getMainLooper());
            context.registerReceiver(scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        scheduleAtSmallestRate();
    }

    public static synchronized void removeListener(Listener listener) {
        if (listeners.remove(listener) == null) {
            return;
        }
        if (listeners.isEmpty()) {
            handler.removeCallbacks(scan);
            context.unregisterReceiver(scanResultsReceiver);
        } else {
            scheduleAtSmallestRate();
        }
    }

    // Scans at the smallest rate among the listeners now registered.
    private static void scheduleAtSmallestRate() {
        long rate = Long.MAX_VALUE;
        for (long each : listeners.values()) {
            rate = Math.min(rate, each);
        }
        updateMinScanRate(rate);
    }

    // Scans at the given rate from now on, until a listener is added or this is called again.
    public static synchronized void updateMinScanRate(long scanRateInMs) {
        minScanRate = scanRateInMs;
        if (!listeners.isEmpty()) {
            handler.removeCallbacks(scan);
            handler.post(scan);
        }
    }

    public static synchronized boolean listenerIsRegistered(Listener listener) {
        return listeners.containsKey(listener);
    }
}
