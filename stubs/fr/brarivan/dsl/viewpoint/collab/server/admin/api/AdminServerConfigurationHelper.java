// Stand-in for the collaborative server admin that loads this plug-in: only what the plug-in and the host example call.
package fr.brarivan.dsl.viewpoint.collab.server.admin.api;

/**
 * The admin settings, read here from the Java system properties.
 */
public final class AdminServerConfigurationHelper {

    private static final AdminServerConfigurationHelper INSTANCE = new AdminServerConfigurationHelper();

    private AdminServerConfigurationHelper() {
    }

    public static AdminServerConfigurationHelper getInstance() {
        return INSTANCE;
    }

    public Object get(String key) {
        return System.getProperty(key);
    }
}
