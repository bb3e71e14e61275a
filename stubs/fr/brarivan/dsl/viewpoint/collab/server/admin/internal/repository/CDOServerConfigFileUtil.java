// Stand-in for the collaborative server admin that loads this plug-in: only what the plug-in and the host example call.
package fr.brarivan.dsl.viewpoint.collab.server.admin.internal.repository;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.IRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.repository.RepositoryData;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the CDO server configuration file of each repository and finds it again by the repository's name.
 */
public final class CDOServerConfigFileUtil {

    private static final CDOServerConfigFileUtil INSTANCE = new CDOServerConfigFileUtil();

    private final Map<String, File> repositoryFiles = new HashMap<>();

    private CDOServerConfigFileUtil() {
    }

    public static CDOServerConfigFileUtil getInstance() {
        return INSTANCE;
    }

    public synchronized File getRepositoryFileFromRepositoryName(String repositoryName) {
        return repositoryFiles.get(repositoryName);
    }

    /**
     * Writes the repository's CDO server configuration into its configuration folder: a DB store with the
     * horizontal mapping strategy, completed by the repository manager.
     */
    public synchronized File writeRepositoryFile(IRepositoryManager manager, RepositoryData repositoryData)
            throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element repository = (Element) document.appendChild(document.createElement("cdoServer"))
                .appendChild(document.createElement("repository"));
        repository.setAttribute("name", repositoryData.getRepositoryName());
        Element store = (Element) repository.appendChild(document.createElement("store"));
        store.setAttribute("type", "db");
        Element mappingStrategy = (Element) store.appendChild(document.createElement("mappingStrategy"));
        mappingStrategy.setAttribute("type", "horizontal");
        manager.manage(document, store, repositoryData);

        File file = new File(repositoryData.getConfigurationFolderPath(),
                "cdo-server-" + repositoryData.getRepositoryName() + ".xml");
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(file));
        repositoryFiles.put(repositoryData.getRepositoryName(), file);
        return file;
    }
}
