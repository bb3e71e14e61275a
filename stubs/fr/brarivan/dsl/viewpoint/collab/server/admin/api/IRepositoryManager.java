// Stand-in for the collaborative server admin that loads this plug-in: only what the plug-in and the host example call.
package fr.brarivan.dsl.viewpoint.collab.server.admin.api;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.repository.RepositoryData;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.user.NewUser;

import java.util.Map;
import java.util.Optional;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.cdo.server.IRepository;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A contribution that handles the database of the repositories whose manager key is {@link #getKey()}.
 */
public interface IRepositoryManager {

    void manage(Document document, Element parentElement, RepositoryData repositoryData);

    Optional<IRepository> prepareRepositoryForImport(RepositoryData repositoryData);

    String getKey();

    String validateData(Map<String, Object> data);

    String validateNewUser(NewUser newUser, String repositoryName);

    IStatus preStart(RepositoryData repositoryData);

    IStatus postStop(RepositoryData repositoryData);
}
