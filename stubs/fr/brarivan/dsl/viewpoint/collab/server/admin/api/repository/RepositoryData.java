// Stand-in for the collaborative server admin that loads this plug-in: only what the plug-in and the host example call.
package fr.brarivan.dsl.viewpoint.collab.server.admin.api.repository;

import java.util.HashMap;
import java.util.Map;

/**
 * What the admin knows of a repository. The datasource data is read from JSON, so its numbers are doubles.
 */
public class RepositoryData {

    private final String repositoryName;

    private final String configurationFolderPath;

    private final Map<String, Object> datasourceData;

    public RepositoryData(String repositoryName, String configurationFolderPath, Map<String, Object> datasourceData) {
        this.repositoryName = repositoryName;
        this.configurationFolderPath = configurationFolderPath;
        this.datasourceData = new HashMap<>(datasourceData);
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getConfigurationFolderPath() {
        return configurationFolderPath;
    }

    public Map<String, Object> getDatasourceData() {
        return datasourceData;
    }
}
