// Stand-in for the collaborative server admin that loads this plug-in: the host's part, run by the README's start command.
package fr.brarivan.dsl.viewpoint.collab.server.admin.host;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.IRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.repository.RepositoryData;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.user.NewUser;
import fr.brarivan.dsl.viewpoint.collab.server.admin.h2.H2AppExtension;
import fr.brarivan.dsl.viewpoint.collab.server.admin.h2.contribution.H2FileRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.h2.contribution.H2ServerRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.h2.internal.H2ServerProcessManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.repository.CDOServerConfigFileUtil;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Stream;

import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Does what the admin server does with this plug-in for one repository: {@code KEY FOLDER REPOSITORY [PORT]}.
 */
public final class H2HostExample {

    private H2HostExample() {
    }

    public static void main(String[] args) throws Exception {
        Framework framework = startRuntime();
        try {
            IRepositoryManager manager = Stream.of(new H2FileRepositoryManager(), new H2ServerRepositoryManager())
                    .filter(m -> m.getKey().equals(args[0])).findFirst().orElseThrow();
            Map<String, Object> datasourceData = new HashMap<>();
            if (args.length > 3) {
                datasourceData.put("h2ServerPort", args[3]);
            }
            RepositoryData repositoryData = new RepositoryData(args[2], new File(args[1]).getAbsolutePath(),
                    datasourceData);
            String diagnostic = manager.validateData(repositoryData.getDatasourceData());
            System.out.println("validateData: " + diagnostic);
            System.out.println("validateNewUser: " + manager.validateNewUser(new NewUser(), args[2]));
            if (!"NO_ISSUE_DIAGNOSTIC".equals(diagnostic)) {
                return;
            }
            File configFile = CDOServerConfigFileUtil.getInstance().writeRepositoryFile(manager, repositoryData);
            H2AppExtension appExtension = new H2AppExtension();
            appExtension.start(configFile);
            System.out.println("preStart: " + manager.preStart(repositoryData));
            if (manager instanceof H2ServerRepositoryManager) {
                waitForPort((Integer) repositoryData.getDatasourceData().get("h2ServerPort"), true);
            }
            IRepository repository = manager.prepareRepositoryForImport(repositoryData).orElseThrow();
            System.out.println("repository: " + repository.getName() + " " + repository.getUUID() + " "
                    + repository.getState());
            LifecycleUtil.deactivate(repository);
            System.out.println("postStop: " + manager.postStop(repositoryData));
            appExtension.stop();
        } finally {
            H2ServerProcessManager.getInstance().shutdown();
            framework.stop();
            framework.waitForStop(10_000);
        }
    }

    /**
     * Starts the Eclipse runtime that the admin runs in, with the Eclipse platform and H2 bundles of the class path.
     */
    public static Framework startRuntime() throws Exception {
        Map<String, String> configuration = new HashMap<>();
        configuration.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
        configuration.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
        configuration.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("h2-host-osgi").toString());
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(configuration);
        framework.start();
        Stream<File> jars = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator)).map(File::new)
                .filter(f -> f.getName().matches("org\\.eclipse\\.(core|equinox)\\..*\\.jar"));
        File h2Jar = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Bundle> bundles = new ArrayList<>();
        for (File jar : Stream.concat(jars, Stream.of(h2Jar)).toArray(File[]::new)) {
            bundles.add(framework.getBundleContext().installBundle("reference:" + jar.toURI()));
        }
        for (Bundle bundle : bundles) {
            bundle.start();
        }
        return framework;
    }

    /**
     * Waits, ten seconds at most, until a server answers on the port of this machine, or stops answering when
     * {@code answering} is false; tells whether one answers then.
     */
    public static boolean waitForPort(int port, boolean answering) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                if (answering) {
                    return true;
                }
            } catch (IOException e) {
                if (!answering) {
                    return false;
                }
            }
            Thread.sleep(100);
        }
        return !answering;
    }
}
