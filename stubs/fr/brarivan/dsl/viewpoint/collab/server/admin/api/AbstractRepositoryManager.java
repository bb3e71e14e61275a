// Stand-in for the collaborative server admin that loads this plug-in: only what the plug-in and the host example call.
package fr.brarivan.dsl.viewpoint.collab.server.admin.api;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.repository.RepositoryData;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.OM;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The base of the repository managers: nothing to do before a start or after a stop.
 */
public abstract class AbstractRepositoryManager implements IRepositoryManager {

    @Override
    public IStatus preStart(RepositoryData repositoryData) {
        return Status.OK_STATUS;
    }

    @Override
    public IStatus postStop(RepositoryData repositoryData) {
        return Status.OK_STATUS;
    }

    protected void logTask(String task, RepositoryData repositoryData) {
        OM.LOG.info(task + " of the repository " + repositoryData.getRepositoryName());
    }
}
