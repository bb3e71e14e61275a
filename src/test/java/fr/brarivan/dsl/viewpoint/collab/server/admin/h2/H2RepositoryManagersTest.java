/*
 * Runs the embedded and the server H2 repository managers inside a started OSGi runtime, in the
 * order the admin uses them: validate the datasource data, write the CDO server configuration file
 * (the manager fills in its store element through manage), preStart, open the repository for
 * import, then postStop. All tests share one framework, started once. Each test gets a new
 * temporary folder as its configuration folder. After each test, any H2 server still running is
 * shut down, and the two system properties that tests set are cleared so that later tests see the
 * defaults again.
 */
package fr.brarivan.dsl.viewpoint.collab.server.admin.h2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.IRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.repository.RepositoryData;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.user.NewUser;
import fr.brarivan.dsl.viewpoint.collab.server.admin.h2.contribution.H2FileRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.h2.contribution.H2ServerRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.h2.internal.H2ServerProcessManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.host.H2HostExample;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.repository.CDOServerConfigFileUtil;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The use cases of both repository managers, joined as the admin joins them, in the Eclipse runtime with the org.h2 bundle.
 */
class H2RepositoryManagersTest {

    private static Framework framework;

    /**
     * A new folder for each test, so the database files of one test never show up in another.
     */
    @TempDir
    Path folder;

    @BeforeAll
    static void startRuntime() throws Exception {
        framework = H2HostExample.startRuntime();
    }

    @AfterAll
    static void stopRuntime() throws Exception {
        framework.stop();
        // Waits at most ten seconds; the result of the wait is ignored.
        framework.waitForStop(10_000);
    }

    @AfterEach
    void stopServers() {
        // This runs after every test, even a failed one, so servers started by preStart stop and
        // their ports are freed before the next test.
        H2ServerProcessManager.getInstance().shutdown();
        // Clearing these properties keeps the overrides set in some tests from changing the
        // adapter name or the Xmx that later tests expect.
        System.clearProperty("admin.server.h2.db.adapter.name");
        System.clearProperty("admin.server.h2.server.xmx");
    }

    @Test
    void embeddedRepositoryIsCreatedForAnImport() throws Exception {
        IRepositoryManager manager = manager("H2_EMBEDDED");
        RepositoryData data = data("repo", "abc");
        // The embedded manager accepts the port value "abc", which the server manager refuses, so
        // this manager does not check the port.
        assertEquals("NO_ISSUE_DIAGNOSTIC", manager.validateData(data.getDatasourceData()));
        assertEquals("Users are not managed by this repository manager.", manager.validateNewUser(new NewUser(), "repo"));
        H2AppExtension appExtension = new H2AppExtension();
        // writeRepositoryFile calls manage on the manager and returns the file it wrote; the app
        // extension is started on that file before preStart.
        appExtension.start(CDOServerConfigFileUtil.getInstance().writeRepositoryFile(manager, data));
        assertTrue(manager.preStart(data).isOK());

        assertOnlineWithDatabase(manager, data);
        assertTrue(manager.postStop(data).isOK());
        appExtension.stop();
    }

    @Test
    void serverRepositoryIsCreatedForAnImportOnItsOwnServer() throws Exception {
        int port = freePort();
        IRepositoryManager manager = manager("H2_SERVER");
        RepositoryData data = data("repo", String.valueOf(port));
        // The server case writes the file but starts no app extension; the H2 server itself is
        // launched by preStart.
        CDOServerConfigFileUtil.getInstance().writeRepositoryFile(manager, data);
        assertTrue(manager.preStart(data).isOK());
        // Waits up to ten seconds for the launched server to accept connections.
        assertTrue(H2HostExample.waitForPort(port, true));

        assertOnlineWithDatabase(manager, data);
        // A second preStart while the server is still up on the same port must succeed instead of
        // failing because the port is busy.
        assertTrue(manager.preStart(data).isOK(), "a running server is found again");
        assertTrue(manager.postStop(data).isOK());
        // Returns false once the port stops answering, which shows that postStop stopped the
        // server.
        assertFalse(H2HostExample.waitForPort(port, false));
    }

    @Test
    void embeddedManageAppendsAdapterAndFileDataSource() throws Exception {
        Element store = manage(manager("H2_EMBEDDED"), data("repo", null));
        assertEquals("h2", attribute(store, "dbAdapter", "name"));
        assertEquals("org.h2.jdbcx.JdbcDataSource", attribute(store, "dataSource", "class"));
        // The URL is built from the configuration folder plus repo/_database/repo. For example,
        // with folder /tmp/t it becomes jdbc:h2:/tmp/t/repo/_database/repo;DB_CLOSE_ON_EXIT=FALSE.
        assertEquals("jdbc:h2:" + folder + "/repo/_database/repo;DB_CLOSE_ON_EXIT=FALSE",
                attribute(store, "dataSource", "uRL"));
        assertEquals("wsa", attribute(store, "dataSource", "user"));

        // The adapter name is read again on each manage call, so a new manage picks up the
        // property.
        System.setProperty("admin.server.h2.db.adapter.name", "h2-custom");
        assertEquals("h2-custom", attribute(manage(manager("H2_EMBEDDED"), data("repo", null)), "dbAdapter", "name"));
    }

    @Test
    void serverManageTakesThePortFromTheDataAndSavesIt() throws Exception {
        String path = folder + "/repo/_database";
        RepositoryData data = data("repo", "9123");
        Element store = manage(manager("H2_SERVER"), data);
        assertEquals("jdbc:h2:tcp://localhost:9123/" + path + "/repo", attribute(store, "dataSource", "uRL"));
        // manage writes back into the data: the string "9123" becomes the Integer 9123 (Map.equals
        // would fail on a String), and it adds baseDir and the default Xmx "2G".
        assertEquals(Map.of("h2ServerPort", 9123, "baseDir", path, "Xmx", "2G"), data.getDatasourceData());

        System.setProperty("admin.server.h2.server.xmx", "512m");
        data = data("repo", null);
        // A port given under the key "port" is also accepted, and manage stores it as
        // h2ServerPort.
        data.getDatasourceData().put("port", 9124);
        assertEquals("jdbc:h2:tcp://localhost:9124/" + path + "/repo", url(data));
        assertEquals("512m", data.getDatasourceData().get("Xmx"));
        assertEquals(9124, data.getDatasourceData().get("h2ServerPort"));

        data = data("repo", null);
        // JSON numbers arrive as doubles; 9125.0 gives port 9125 in the URL. With no port at all,
        // the default is 9092.
        data.getDatasourceData().put("h2ServerPort", 9125.0);
        assertEquals("jdbc:h2:tcp://localhost:9125/" + path + "/repo", url(data));
        assertEquals("jdbc:h2:tcp://localhost:9092/" + path + "/repo", url(data("repo", null)));
    }

    @Test
    void validateDataRefusesAPortThatIsNoIntegerOrHeldByAnotherH2Server() throws Exception {
        IRepositoryManager manager = manager("H2_SERVER");
        int port = freePort();
        // A whole-valued double passes the integer check, as data read from JSON would.
        assertEquals("NO_ISSUE_DIAGNOSTIC", manager.validateData(Map.of("h2ServerPort", (double) port)));
        assertEquals("The port number must be an integer.", manager.validateData(Map.of("h2ServerPort", "abc")));

        RepositoryData running = data("running", String.valueOf(port));
        manage(manager, running);
        assertTrue(manager.preStart(running).isOK());
        // The running server was started for another repository; its port is refused even when
        // given under the key "port".
        assertEquals("The port number is already in use by another H2 Server.",
                manager.validateData(Map.of("port", (double) port)));

        H2ServerProcessManager.getInstance().shutdown();
        assertFalse(H2HostExample.waitForPort(port, false), "the host's exit ends every server");
    }

    @Test
    void preStartReturnsAnErrorWhenThePortIsTakenOrTheH2BundleIsMissing() throws Exception {
        // Port 0 lets the system choose a free port. The socket stays open and the thread keeps
        // accepting and closing connections, so the port answers without being an H2 server.
        try (ServerSocket taken = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    while (true) {
                        taken.accept().close();
                    }
                } catch (IOException e) {
                    // closed at the end of the test
                }
            }).start();
            RepositoryData data = data("repo", String.valueOf(taken.getLocalPort()));
            manage(manager("H2_SERVER"), data);
            assertEquals(IStatus.ERROR, manager("H2_SERVER").preStart(data).getSeverity());
        }

        // With the H2 bundle uninstalled, preStart has to report an error instead of launching a
        // server.
        Bundle h2 = Platform.getBundle(H2Commons.H2_BUNDLE_QUALIFIED_NAME);
        h2.uninstall();
        try {
            RepositoryData data = data("repo", String.valueOf(freePort()));
            manage(manager("H2_SERVER"), data);
            assertEquals(IStatus.ERROR, manager("H2_SERVER").preStart(data).getSeverity());
        } finally {
            // The bundle is reinstalled from its old location and started, because the framework
            // is shared with the tests that run after this one.
            framework.getBundleContext().installBundle(h2.getLocation()).start();
        }
    }

    private void assertOnlineWithDatabase(IRepositoryManager manager, RepositoryData data) {
        // orElseThrow fails the test when the manager gives no repository.
        IRepository repository = manager.prepareRepositoryForImport(data).orElseThrow();
        try {
            assertEquals(IRepository.State.ONLINE, repository.getState());
            // H2 stores the database named in the URL path as that path plus .mv.db, so this
            // checks that the database really was created under the configuration folder.
            assertTrue(new File(folder.toFile(), "repo/_database/repo.mv.db").isFile());
        } finally {
            // Deactivated in finally so the repository is closed even when an assertion fails.
            LifecycleUtil.deactivate(repository);
        }
    }

    private static IRepositoryManager manager(String key) {
        // New manager instances on each call; a key that matches neither manager throws
        // NoSuchElementException.
        return Stream.of(new H2FileRepositoryManager(), new H2ServerRepositoryManager())
                .filter(m -> m.getKey().equals(key)).findFirst().orElseThrow();
    }

    private RepositoryData data(String name, String port) {
        // The port is kept as a string, as a command line would give it; a null port gives no
        // datasource data. Tests add keys to the returned map later.
        return new RepositoryData(name, folder.toString(), port == null ? Map.of() : Map.of("h2ServerPort", port));
    }

    private static Document document() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The store element is never attached to the document; manage only appends its dbAdapter and
     * dataSource children to it.
     */
    private static Element manage(IRepositoryManager manager, RepositoryData data) {
        Document document = document();
        Element store = document.createElement("store");
        manager.manage(document, store, data);
        return store;
    }

    private String url(RepositoryData data) {
        return attribute(manage(manager("H2_SERVER"), data), "dataSource", "uRL");
    }

    private static String attribute(Element store, String element, String attribute) {
        // Reads the first element with that tag. An attribute that is missing gives an empty
        // string, as DOM specifies.
        return ((Element) store.getElementsByTagName(element).item(0)).getAttribute(attribute);
    }

    private static int freePort() {
        // The system picks the port; the socket closes on return, so the port is free for the test
        // to use.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
