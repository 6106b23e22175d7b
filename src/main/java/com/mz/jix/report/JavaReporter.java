package com.mz.jix.report;

import android.util.Log;

import com.mz.jix.Core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Java-side crash reporter, used when the engine is not loaded or fails: collects fields and a
 * throwable, and send writes them to the error log and starts over.
 */
public class JavaReporter
{
    private static JavaReporter _instance = null;

    public static synchronized JavaReporter instance()
    {
        if (_instance == null) {
            _instance = new JavaReporter();
        }
        return _instance;
    }

    private final Map<String, String> _fields = new LinkedHashMap<String, String>();
    private Throwable _crashed = null;

    private JavaReporter()
    {
    }

    public synchronized void set(String key, String value)
    {
        _fields.put(key, value);
    }

    public synchronized void setCrashedInfo(Throwable throwable)
    {
        _crashed = throwable;
    }

    public synchronized void send(boolean fatal)
    {
        StringBuilder report = new StringBuilder("jreporter: ").append(fatal ? "fatal" : "non-fatal");
        for (Map.Entry<String, String> field : _fields.entrySet()) {
            report.append('\n').append(field.getKey()).append(": ").append(field.getValue());
        }
        if (_crashed != null) {
            report.append('\n').append(Log.getStackTraceString(_crashed));
        }
        Core.loge(report.toString());

        _fields.clear();
        _crashed = null;
    }
}
