// Stand-in for the collaborative server admin that loads this plug-in: only what the plug-in and the host example call.
package fr.brarivan.dsl.viewpoint.collab.server.admin.api;

public final class CommonUtil {

    private CommonUtil() {
    }

    public static String getString(Object value, String defaultValue) {
        return value == null ? defaultValue : String.valueOf(value);
    }
}
