// Stand-in for the monitoring runtime's SDK gate: an SDK is enabled unless its package is in `disabled`.
package com.safedk.android.internal;

import com.safedk.android.analytics.StartTimeStats;

import java.lang.reflect.Constructor;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DexBridge {
    /** Packages the runtime has disabled; empty by default. */
    public static final Set<String> disabled = ConcurrentHashMap.newKeySet();

    public static boolean isSDKEnabled(String sdkPackage) {
        return !disabled.contains(sdkPackage);
    }

    /** Takes "package|signature"; starts measuring the signature when the package is enabled. */
    public static boolean startMeasureIfSDKEnabled(String packageAndSignature) {
        int bar = packageAndSignature.indexOf('|');
        String sdkPackage = packageAndSignature.substring(0, bar);
        if (!isSDKEnabled(sdkPackage)) return false;
        StartTimeStats.getInstance().startMeasure(sdkPackage, packageAndSignature.substring(bar + 1));
        return true;
    }

    /** Builds an instance of the type descriptor ("Lpkg/Name;") through its shortest constructor, with zero values. */
    public static Object generateEmptyObject(String descriptor) {
        try {
            Class<?> type = Class.forName(descriptor.substring(1, descriptor.length() - 1).replace('/', '.'));
            Constructor<?> shortest = null;
            for (Constructor<?> c : type.getConstructors()) {
                if (shortest == null || c.getParameterCount() < shortest.getParameterCount()) shortest = c;
            }
            if (shortest == null) return null;
            Class<?>[] params = shortest.getParameterTypes();
            Object[] args = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                if (params[i] == boolean.class) args[i] = false;
                else if (params[i].isPrimitive()) args[i] = java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(params[i], 1), 0);
            }
            return shortest.newInstance(args);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
