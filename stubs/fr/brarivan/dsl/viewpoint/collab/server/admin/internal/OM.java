// Stand-in for the collaborative server admin that loads this plug-in: only what the plug-in and the host example call.
package fr.brarivan.dsl.viewpoint.collab.server.admin.internal;

import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.repository.AdminRepositoryConfigurator;

/**
 * The admin's bundle: its log, printed on the console, and its repository configurator.
 */
public final class OM {

    public static final Logger LOG = new Logger();

    private OM() {
    }

    public static final class Logger {

        public void info(String message) {
            System.out.println("[INFO] " + message);
        }

        public void error(String message, Throwable throwable) {
            System.err.println("[ERROR] " + message);
            throwable.printStackTrace();
        }
    }

    public static final class Activator {

        private static AdminRepositoryConfigurator repositoryConfigurator;

        private Activator() {
        }

        public static synchronized AdminRepositoryConfigurator getRepositoryConfigurator() {
            if (repositoryConfigurator == null) {
                repositoryConfigurator = new AdminRepositoryConfigurator();
            }
            return repositoryConfigurator;
        }
    }
}
