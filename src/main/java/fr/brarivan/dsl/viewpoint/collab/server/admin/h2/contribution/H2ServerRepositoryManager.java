package fr.brarivan.dsl.viewpoint.collab.server.admin.h2.contribution;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.AbstractRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.IRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.repository.RepositoryData;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.user.NewUser;
import fr.brarivan.dsl.viewpoint.collab.server.admin.h2.H2Commons;
import fr.brarivan.dsl.viewpoint.collab.server.admin.h2.internal.H2AdminConfigurationHelper;
import fr.brarivan.dsl.viewpoint.collab.server.admin.h2.internal.H2RepositoryManagerUtil;
import fr.brarivan.dsl.viewpoint.collab.server.admin.h2.internal.H2ServerProcessManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.OM;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.cdo.server.IRepository;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A manager to handle the H2 TCP Server use cases.
 */
public class H2ServerRepositoryManager extends AbstractRepositoryManager implements IRepositoryManager {

    /**
     * Identifies this manager and must stay distinct from the embedded manager's "H2_EMBEDDED".
     */
    private static final String KEY = "H2_SERVER";

    /**
     * @deprecated replaced by {@link #H2_SERVER_DATABASE_PORT_KEY}
     */
    @Deprecated
    private static final String H2_SERVER_DATABASE_PORT_KEY_DEPRECATED = "port";

    /**
     * The port is stored under this key. The old "port" key is still read, and it wins if both are
     * present.
     */
    private static final String H2_SERVER_DATABASE_PORT_KEY = "h2ServerPort";
    private static final String DEFAULT_H2_SERVER_DATABASE_PORT_VALUE = "9092";
    private static final String DEFAULT_H2_SERVER_DATABASE_HOST_VALUE = "localhost";

    /**
     * {@inheritDoc}
     */
    @Override
    public IStatus preStart(RepositoryData repositoryData) {
        super.preStart(repositoryData);
        // Call the H2ServerProcessManager to be sure that the Server is running
        return ensureH2ServerIsRunning(repositoryData);
    }

    /**
     * Ensure that the H2 Server has already been start for the corresponding data, else start an
     * new fresh process of server.
     */
    private IStatus ensureH2ServerIsRunning(RepositoryData repositoryData) {
        // isH2ServerRunning calls buildUrl, which writes the port under
        // H2_SERVER_DATABASE_PORT_KEY and writes baseDir into the datasource data. The reads below
        // depend on this call coming first.
        final boolean started = isH2ServerRunning(repositoryData);
        IStatus status = Status.OK_STATUS;
        // The Xmx value is the one stored by manage().
        final String xmxValue = H2Commons.XMX_VMARG + repositoryData.getDatasourceData()
                .get(H2Commons.DATASOURCE_DATA_XMX_ATTRIBUTE);
        // A server that already accepts connections is reused and left as it is, even if this
        // manager did not start it.
        if (!started) {
            try {
                status = H2ServerProcessManager.getInstance()
                        .createNewH2ServerProcess(DEFAULT_H2_SERVER_DATABASE_HOST_VALUE,
                                String.valueOf(repositoryData.getDatasourceData().get(
                                        H2_SERVER_DATABASE_PORT_KEY)),
                                String.valueOf(repositoryData.getDatasourceData().get(
                                        H2Commons.BASE_DIR_ATTRIBUTE)),
                                xmxValue);
            } catch (IOException e) {
                // The error is both logged and returned, so preStart callers can stop the
                // repository start.
                OM.LOG.error("The h2 server was not able to start.", e);
                status = new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab.server.admin.h2",
                        "The h2 server was not able to start.", e);
            }

        }
        return status;
    }

    /**
     * The server counts as running only if a full JDBC connection to the repository URL succeeds,
     * not merely if something listens on the port. The user "wsa" matches the user written into
     * the dataSource element.
     */
    private boolean isH2ServerRunning(RepositoryData repositoryData) {
        boolean isRunning = false;
        try {
            Class.forName(H2Commons.H2_DRIVER_CLASSPATH);
            Connection connection = DriverManager.getConnection(buildUrl(repositoryData), "wsa", "");
            connection.close();
            isRunning = true;
        } catch (SQLException | ClassNotFoundException e) {
            // connection failed
        }
        return isRunning;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IStatus postStop(RepositoryData repositoryData) {
        IStatus status;
        // The process key is the baseDir written by buildUrl. It must equal the key used in
        // createNewH2ServerProcess, or no process is found and none is killed.
        final String processKey = String.valueOf(repositoryData.getDatasourceData().get(
                H2Commons.BASE_DIR_ATTRIBUTE));
        if (H2ServerProcessManager.getInstance().hasProcessFor(processKey)) {
            boolean processKilled = H2ServerProcessManager.getInstance().killProcess(processKey);
            // When the kill fails, super.postStop is skipped and the error status is returned.
            if (!processKilled) {
                status = new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab.server.admin.h2", String.format(
                        "The process used by the %1$s repository has not been destroy.", repositoryData.getRepositoryName()));
                logTask("Post-stop", repositoryData);
            } else {
                status = super.postStop(repositoryData);
            }
        } else {
            // No process of ours exists for this baseDir, for example when the server was already
            // running before start. Nothing is killed.
            status = super.postStop(repositoryData);
        }
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void manage(Document document, Element parentElement, RepositoryData repositoryData) {
        // Must run before the configuration is used to start the server, because
        // ensureH2ServerIsRunning reads this value to build -Xmx.
        repositoryData.getDatasourceData().put(H2Commons.DATASOURCE_DATA_XMX_ATTRIBUTE,
                H2AdminConfigurationHelper.getDefaultH2ServerXmx());
        H2RepositoryManagerUtil.createTag2HandleH2Database(document, parentElement, buildUrl(repositoryData));
    }

    /**
     * Build the h2 server url thanks to the information from the repository data.
     *
     * @param repositoryData
     *            The repository data (name, configuration path ...)
     * @return The url to be passed to h2.
     */
    private String buildUrl(RepositoryData repositoryData) {
        // Besides returning the URL, this normalizes the port under the new key and stores
        // baseDir, so datasourceData is mutated.
        Map<String, Object> datasourceData = repositoryData.getDatasourceData();

        StringBuilder urlBuilder = new StringBuilder(H2Commons.H2_SERVER_DATABASE_SCHEME);

        // Add the host
        urlBuilder.append(DEFAULT_H2_SERVER_DATABASE_HOST_VALUE);

        // Add the port
        Object portObject = datasourceData.get(H2_SERVER_DATABASE_PORT_KEY_DEPRECATED);
        // The deprecated key takes precedence. The default "9092" is used only when neither key is
        // set.
        if (portObject == null) {
            portObject = datasourceData.getOrDefault(H2_SERVER_DATABASE_PORT_KEY,
                    DEFAULT_H2_SERVER_DATABASE_PORT_VALUE);
        }
        int port;
        // A Double port such as 9092.0 is truncated to 9092. Any other value must parse as an int,
        // or NumberFormatException is thrown.
        if (portObject instanceof Double) {
            port = ((Double) portObject).intValue();
        } else {
            port = Integer.valueOf(String.valueOf(portObject));
        }
        // Save port information with the new key into the datasourceData
        datasourceData.put(H2_SERVER_DATABASE_PORT_KEY, port);
        urlBuilder.append(':').append(port);

        // Add the path to the database folder
        urlBuilder.append('/');

        String path = String.valueOf(repositoryData.getConfigurationFolderPath());
        if (!"".equals(path)) {
            path += File.separator;
        }
        path += repositoryData.getRepositoryName() + File.separator;
        path += H2Commons.DATABASE_FOLDER_NAME;
        // Save base dir information into the datasourceData
        datasourceData.put(H2Commons.BASE_DIR_ATTRIBUTE, path);

        // Add the path to the database
        path += File.separator + repositoryData.getRepositoryName();
        // The URL path is baseDir plus the repository name, so the server started with -baseDir
        // resolves it below that folder.
        urlBuilder.append(path);

        return urlBuilder.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<IRepository> prepareRepositoryForImport(RepositoryData repositoryData) {
        // Make sure the H2 process runs for the given repository path before creating the repository
        Optional<IRepository> repository = Optional.empty();
        // If the server cannot be started, the result is empty and no repository is created.
        if (ensureH2ServerIsRunning(repositoryData).isOK()) {
            repository = H2RepositoryManagerUtil.createRepositoryFromConfiguration(repositoryData.getRepositoryName());
        }
        return repository;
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
        String diagnostic = "NO_ISSUE_DIAGNOSTIC";

        String portString = null;
        // Reads the port the same way buildUrl does: the deprecated key first, then the new key.
        Object portObject = data.get(H2_SERVER_DATABASE_PORT_KEY_DEPRECATED);
        if (portObject == null) {
            portObject = data.get(H2_SERVER_DATABASE_PORT_KEY);
        }
        // Non-Double values must parse as an integer. A missing port skips every check and yields
        // no issue.
        if (!(portObject instanceof Double) && portObject != null) {
            try {
                portString = String.valueOf(portObject);
                Integer.valueOf(portString);
            } catch (NumberFormatException e) {
                diagnostic = "The port number must be an integer.";
            }
        }

        // A Double such as 9092.0 is turned into "9092", so it matches the port strings recorded
        // by the process manager.
        if ((portObject instanceof Double) && (portString == null)) {
            portString = String.valueOf(((Double) portObject).intValue());
        }

        // The port clash check runs only when the port is well formed. It sees only servers
        // started by this manager.
        if ("NO_ISSUE_DIAGNOSTIC".equals(diagnostic) && portString != null
                && H2ServerProcessManager.getInstance().hasProcessForPort(portString)) {
            diagnostic = "The port number is already in use by another H2 Server.";
        }

        return diagnostic;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String validateNewUser(NewUser newUser, String repositoryName) {
        return "Users are not managed by this repository manager.";
    }
}
