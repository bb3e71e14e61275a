// Stand-in for the collaborative server admin that loads this plug-in: only what the plug-in and the host example call.
package fr.brarivan.dsl.viewpoint.collab.server.admin.internal.repository;

import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.OM;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.server.IStore;
import org.eclipse.emf.cdo.server.IStoreFactory;
import org.eclipse.emf.cdo.server.db.CDODBUtil;
import org.eclipse.emf.cdo.spi.server.RepositoryConfigurator;
import org.eclipse.emf.cdo.spi.server.RepositoryFactory;
import org.eclipse.net4j.db.DBUtil;
import org.eclipse.net4j.db.IDBAdapter;
import org.eclipse.net4j.db.h2.H2Adapter;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Creates a repository of a CDO server configuration file through CDO's own configurator. Outside an OSGi
 * runtime of CDO plug-ins, the factories that their extensions would register are registered here.
 */
public class AdminRepositoryConfigurator extends RepositoryConfigurator {

    public AdminRepositoryConfigurator() {
        getRepositoryFactories().put(RepositoryFactory.TYPE, new RepositoryFactory());
        getStoreFactories().put("db", new DBStoreFactory());
        IDBAdapter.REGISTRY.put("h2", new H2Adapter());
    }

    /**
     * @return the activated repository of that name in the file, or null when the file holds none.
     */
    public IRepository createRepositoryFromConfigurationFile(File file, String repositoryName) {
        try {
            NodeList repositories = getDocument(file).getElementsByTagName("repository");
            for (int i = 0; i < repositories.getLength(); i++) {
                Element element = (Element) repositories.item(i);
                if (repositoryName.equals(element.getAttribute("name"))) {
                    IRepository repository = getRepository(element);
                    LifecycleUtil.activate(repository);
                    return repository;
                }
            }
        } catch (Exception e) {
            OM.LOG.error("The repository " + repositoryName + " could not be created.", e);
        }
        return null;
    }

    /**
     * A DB store on the data source and adapter of the store element, with the horizontal mapping strategy.
     */
    private static final class DBStoreFactory implements IStoreFactory {

        @Override
        public String getStoreType() {
            return "db";
        }

        @Override
        public IStore createStore(String repositoryName, Map<String, String> repositoryProperties,
                Element storeConfig) {
            Element adapterConfig = (Element) storeConfig.getElementsByTagName("dbAdapter").item(0);
            NamedNodeMap attributes = storeConfig.getElementsByTagName("dataSource").item(0).getAttributes();
            Map<Object, Object> dataSourceProperties = new HashMap<>();
            for (int i = 0; i < attributes.getLength(); i++) {
                dataSourceProperties.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
            return CDODBUtil.createStore(CDODBUtil.createHorizontalMappingStrategy(
                    Boolean.parseBoolean(repositoryProperties.get(IRepository.Props.SUPPORTING_AUDITS)),
                    Boolean.parseBoolean(repositoryProperties.get(IRepository.Props.SUPPORTING_BRANCHES))),
                    DBUtil.getDBAdapter(adapterConfig.getAttribute("name")),
                    DBUtil.createConnectionProvider(DBUtil.createDataSource(dataSourceProperties)));
        }
    }
}
