package fr.brarivan.dsl.viewpoint.collab.server.admin.h2.internal;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.AdminServerConfigurationHelper;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.CommonUtil;
import fr.brarivan.dsl.viewpoint.collab.server.admin.h2.H2Commons;

public final class H2AdminConfigurationHelper {

    public static final String DEFAULT_H2_SERVER_XMX_KEY = "admin.server.h2.server.xmx";

    public static final String H2_DB_ADAPTER_NAME = "admin.server.h2.db.adapter.name";

    public static final String DEFAULT_H2_SERVER_XMX_VALUE = "2G";

    private H2AdminConfigurationHelper() {
        // Nothing to do
    }

    /**
     * Heap size for spawned H2 servers, read from the admin key, with "2G" given to
     * CommonUtil.getString as the fallback.
     */
    public static String getDefaultH2ServerXmx() {
        Object defaultXmxValue = AdminServerConfigurationHelper.getInstance().get(
                DEFAULT_H2_SERVER_XMX_KEY);
        return CommonUtil.getString(defaultXmxValue, DEFAULT_H2_SERVER_XMX_VALUE);
    }

    /**
     * Name written into the dbAdapter element, with "h2" given as the fallback.
     */
    public static String getH2DbAdapterName() {
        Object defaultDbAdapterName = AdminServerConfigurationHelper.getInstance().get(
                H2_DB_ADAPTER_NAME);
        return CommonUtil.getString(defaultDbAdapterName, H2Commons.H2_ATTRIBUTE_VALUE);
    }

}
