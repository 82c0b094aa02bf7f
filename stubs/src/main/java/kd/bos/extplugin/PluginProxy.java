// Stand-in for the host platform's PluginProxy: calls the plug-ins of an extension point. No
// extension plug-ins are registered here, so the default plug-in is the only one called.
package kd.bos.extplugin;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

    private final T defaultPlugin;

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointKey, Object filter) {
        return new PluginProxy<>(defaultPlugin);
    }

    /** Calls every plug-in. */
    public <R> List<R> callAfter(Function<T, R> call) {
        return Collections.singletonList(call.apply(defaultPlugin));
    }

    /** Calls the replacing plug-in, else the default one. */
    public <R> R callReplace(Function<T, R> call) {
        return call.apply(defaultPlugin);
    }
}
