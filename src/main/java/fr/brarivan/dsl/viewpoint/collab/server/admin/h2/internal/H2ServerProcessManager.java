package fr.brarivan.dsl.viewpoint.collab.server.admin.h2.internal;

import fr.brarivan.dsl.viewpoint.collab.server.admin.h2.H2Commons;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.OM;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * Tracks the H2 server processes started by this VM. All three maps are keyed by baseDir and are
 * always updated together.
 */
public final class H2ServerProcessManager {

    private static final String THE_H2_SERVER_WAS_NOT_ABLE_TO_START = "The h2 server was not able to start.";

    private static final String H2_BIND_ADDRESS_VM_ARG = "-Dh2.bindAddress=";

    Map<String, Process> processes = new HashMap<>();

    Map<String, String> h2ServerPorts = new HashMap<>();

    Map<String, Long> pids = new HashMap<>();

    /**
     * Holder idiom: the instance is created on first getInstance() call, and class loading makes
     * that creation happen once.
     */
    private static final class H2ServerProcessManagerHolder {
        private static final H2ServerProcessManager INSTANCE = new H2ServerProcessManager();
    }

    private H2ServerProcessManager() {
    }

    public static H2ServerProcessManager getInstance() {
        return H2ServerProcessManagerHolder.INSTANCE;
    }

    public IStatus createNewH2ServerProcess(String host, String port, String baseDir, final String xmxValue)
            throws IOException {
        // Throws NumberFormatException for a non-numeric port before anything is launched.
        IStatus status = checkPortIsAvailable(Integer.valueOf(port));
        Bundle bundle = Platform.getBundle(H2Commons.H2_BUNDLE_QUALIFIED_NAME);
        if (bundle != null) {
            if (status.isOK()) {
                File h2BundleFile = FileLocator.getBundleFile(bundle);
                final String h2ServerBindAddress = H2_BIND_ADDRESS_VM_ARG + host;
                // Resulting command, for example: "<java.home>/bin/java -cp <h2 bundle> -Xmx2G
                // -Dh2.bindAddress=localhost org.h2.tools.Server -tcp -tcpAllowOthers -tcpPort
                // 9092 -baseDir <baseDir>".
                String[] vmArguments = {"-cp", h2BundleFile.getAbsolutePath(), xmxValue,
                        h2ServerBindAddress };
                String[] arguments = {"-tcp", "-tcpAllowOthers", "-tcpPort", port,
                        "-baseDir", baseDir };
                ProcessBuilder processBuilder = createProcess(vmArguments, H2Commons.H2_SERVER_MAIN_CLASS, arguments);
                Process process = processBuilder.start();
                if (process == null) {
                    status = new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab.server.admin.h2", THE_H2_SERVER_WAS_NOT_ABLE_TO_START);
                } else {
                    long pid = process.pid();
                    OM.LOG.info("Launching H2 Server (baseDir: " + baseDir + ", port: " + port
                            + ") - Process with PID " + pid);
                    // Registered before the liveness check, so a fast failure must undo all three
                    // entries below.
                    pids.put(baseDir, pid);
                    processes.put(baseDir, process);
                    h2ServerPorts.put(baseDir, port);
                    try {
                        // Gives the child one second to fail, for example on a bad argument. A
                        // process still alive after that is treated as started, and later exits
                        // are not detected here.
                        process.waitFor(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so callers can still see the interruption.
                        Thread.currentThread().interrupt();
                    }
                    if (!process.isAlive()) {
                        status = new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab.server.admin.h2", THE_H2_SERVER_WAS_NOT_ABLE_TO_START);
                        OM.LOG.info("Failed to launch H2 Server process - Process wih PID " + pid
                                + " has been terminated with exit code: " + process.exitValue());
                        process.destroy();
                        processes.remove(baseDir);
                        pids.remove(baseDir);
                        h2ServerPorts.remove(baseDir);
                    }
                }
            }
        } else {
            status = new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab.server.admin.h2", THE_H2_SERVER_WAS_NOT_ABLE_TO_START);
        }
        return status;
    }

    private IStatus checkPortIsAvailable(int port) {
        IStatus status = Status.OK_STATUS;
        // The socket is closed at once by try-with-resources, freeing the port for the child
        // process.
        try (ServerSocket ignored = new ServerSocket(port)) {
            // If the socket does not throw an exception, the port is available
        } catch (IOException e) {
            status = new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab.server.admin.h2", e.getLocalizedMessage(), e);
        }
        return status;
    }

    private ProcessBuilder createProcess(String[] vmArguments, String mainClass, String[] arguments) {
        String jvm = System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "java";
        List<String> command = new ArrayList<>();
        command.add(jvm);
        command.addAll(Arrays.asList(vmArguments));
        command.add(mainClass);
        command.addAll(Arrays.asList(arguments));
        return new ProcessBuilder(command);
    }

    /**
     * Returns false when no process is registered for the key. destroy() does not wait for the
     * process to exit.
     */
    public boolean killProcess(String processKey) {
        boolean isHandled = false;
        Process process = processes.get(processKey);
        if (process != null) {
            isHandled = true;
            OM.LOG.info("Stopping H2 Server (baseDir: " + processKey + ", port: "
                    + h2ServerPorts.get(processKey) + ") - Process with with PID "
                    + pids.get(processKey));
            process.destroy();
            processes.remove(processKey);
            pids.remove(processKey);
            h2ServerPorts.remove(processKey);
        }
        return isHandled;
    }

    public boolean hasProcessFor(String processKey) {
        return processes.containsKey(processKey);
    }

    public boolean hasProcessForPort(String port) {
        // The comparison is on exact strings, so "09092" does not match "9092".
        return this.h2ServerPorts.containsValue(port);
    }

    public void shutdown() {
        // Iterates over a copy because killProcess removes entries from processes.
        for (String key : new ArrayList<>(processes.keySet())) {
            killProcess(key);
        }
    }
}
