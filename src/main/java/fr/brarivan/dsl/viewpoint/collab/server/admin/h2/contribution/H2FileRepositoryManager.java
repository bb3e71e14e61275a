package fr.brarivan.dsl.viewpoint.collab.server.admin.h2.contribution;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.AbstractRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.IRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.repository.RepositoryData;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.user.NewUser;
import fr.brarivan.dsl.viewpoint.collab.server.admin.h2.H2Commons;
import fr.brarivan.dsl.viewpoint.collab.server.admin.h2.internal.H2RepositoryManagerUtil;

import java.io.File;
import java.util.Map;
import java.util.Optional;

import org.eclipse.emf.cdo.server.IRepository;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Embedded mode: H2 opens the database files inside this VM, so no server process is started or
 * stopped for these repositories.
 */
public class H2FileRepositoryManager extends AbstractRepositoryManager implements IRepositoryManager {

    private static final String KEY = "H2_EMBEDDED";

    /**
     * {@inheritDoc}
     */
    @Override
    public void manage(Document document, Element parentElement, RepositoryData repositoryData) {
        // The URL is built on every call, so a changed configuration folder or repository name
        // takes effect the next time the configuration is written.
        H2RepositoryManagerUtil.createTag2HandleH2Database(document, parentElement, buildUrl(repositoryData));
    }

    /**
     * Build the h2 embedded url thanks to the information from the repository data.
     *
     * @param repositoryData
     *            The repository data (name, configuration path ...)
     * @return The url to be passed to h2.
     */
    private String buildUrl(RepositoryData repositoryData) {
        // Example: folder "/srv/conf" and repository "repo1" give
        // "jdbc:h2:/srv/conf/repo1/_database/repo1;DB_CLOSE_ON_EXIT=FALSE". With an empty folder
        // the path is relative: "jdbc:h2:repo1/_database/repo1;...".
        final String repositoryName = repositoryData.getRepositoryName();

        StringBuilder urlBuilder = new StringBuilder(H2Commons.H2_EMBEDDED_DATABASE_SCHEME);

        String path = String.valueOf(repositoryData.getConfigurationFolderPath());
        if (!"".equals(path)) {
            path += File.separator;
        }
        urlBuilder.append(path);
        urlBuilder.append(repositoryName).append(File.separator);

        urlBuilder.append(H2Commons.DATABASE_FOLDER_NAME);
        // Adds exactly one separator between the database folder and the file name, whichever
        // separator style is already present.
        if ((urlBuilder.charAt(urlBuilder.length() - 1) != '/')
                && (urlBuilder.charAt(urlBuilder.length() - 1) != '\\')) {
            urlBuilder.append(File.separatorChar);
        }
        urlBuilder.append(repositoryName);

        // Do not let H2 close the database automatically when the VM exits
        urlBuilder.append(";DB_CLOSE_ON_EXIT=FALSE");

        return urlBuilder.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<IRepository> prepareRepositoryForImport(RepositoryData repositoryData) {
        // Unlike the server manager, nothing has to be running first, because the embedded
        // database opens when the repository opens it.
        return H2RepositoryManagerUtil.createRepositoryFromConfiguration(repositoryData.getRepositoryName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getKey() {
        return KEY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String validateData(Map<String, Object> data) {
        // No validation is done on the data.
        return "NO_ISSUE_DIAGNOSTIC";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String validateNewUser(NewUser newUser, String repositoryName) {
        return "Users are not managed by this repository manager.";
    }

}
