package fr.brarivan.dsl.viewpoint.collab.server.admin.h2.internal;

import fr.brarivan.dsl.viewpoint.collab.server.admin.h2.H2Commons;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.OM;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.repository.CDOServerConfigFileUtil;

import java.io.File;
import java.util.Optional;

import org.eclipse.emf.cdo.server.IRepository;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility class with common methods for h2 repository managers.
 */
public final class H2RepositoryManagerUtil {

    private H2RepositoryManagerUtil() {
        // For tool classes
    }


    /**
     * Create the repository from its configuration file. The repositoryName parameter is used to
     * find the configuration file of the repository.
     *
     * @param repositoryName
     *            The name of the repository to extract from the configuration file.
     * @return The created repository, or an empty optional if no repository was created.
     */
    public static Optional<IRepository> createRepositoryFromConfiguration(final String repositoryName) {
        // The configuration file is found by repository name, so the name must match the one used
        // when the configuration was written.
        CDOServerConfigFileUtil cdoServerConfigFileUtil = CDOServerConfigFileUtil.getInstance();
        File repositoryFile = cdoServerConfigFileUtil
                .getRepositoryFileFromRepositoryName(repositoryName);
        IRepository repository = OM.Activator.getRepositoryConfigurator()
                .createRepositoryFromConfigurationFile(repositoryFile, repositoryName);
        // A null repository from the configurator becomes an empty Optional instead of an
        // exception.
        return Optional.ofNullable(repository);
    }

    /**
     * Create the xml structure to handle a h2 database.
     *
     * @param document
     *            The current document to be modified.
     * @param parentElement
     *            The xml parent where you want to insert the database xml definition
     * @param url
     *            The url of the database to be use by h2
     */
    public static void createTag2HandleH2Database(Document document, Element parentElement, String url) {
        // dbAdapter and dataSource are appended as siblings, in this order, at the end of
        // parentElement. Calling this twice adds duplicate pairs.
        Element dbAdapter = document.createElement("dbAdapter");
        dbAdapter.setAttribute("name", H2AdminConfigurationHelper.getH2DbAdapterName());
        parentElement.appendChild(dbAdapter);

        Element dataSource = document.createElement("dataSource");
        dataSource.setAttribute("class", H2Commons.H2_CLASS_ATTRIBUTE_VALUE);
        dataSource.setAttribute("uRL", url);
        // This user must match the one isH2ServerRunning connects with. No password attribute is
        // written.
        dataSource.setAttribute("user", "wsa");
        parentElement.appendChild(dataSource);
    }

}
