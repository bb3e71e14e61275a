package fr.brarivan.dsl.viewpoint.collab.server.admin.h2;

/**
 * Shared names and defaults for the H2 repository managers. The server and embedded schemes share
 * the "jdbc:h2:" prefix.
 */
public final class H2Commons {

    public static final String H2_SERVER_DATABASE_SCHEME = "jdbc:h2:tcp://";

    public static final String H2_EMBEDDED_DATABASE_SCHEME = "jdbc:h2:";

    public static final String XMX_VMARG = "-Xmx";

    /**
     * Key in the datasource data whose value is appended to XMX_VMARG, so "2G" becomes "-Xmx2G".
     */
    public static final String DATASOURCE_DATA_XMX_ATTRIBUTE = "Xmx";

    public static final String H2_DRIVER_CLASSPATH = "org.h2.Driver";

    public static final String H2_BUNDLE_QUALIFIED_NAME = "org.h2";

    public static final String H2_SERVER_MAIN_CLASS = "org.h2.tools.Server";

    public static final String H2_CLASS_ATTRIBUTE_VALUE = "org.h2.jdbcx.JdbcDataSource";

    public static final String H2_ATTRIBUTE_VALUE = "h2";

    public static final String BASE_DIR_ATTRIBUTE = "baseDir";

    public static final String DATABASE_FOLDER_NAME = "_database";

    private H2Commons() {
    }

}
