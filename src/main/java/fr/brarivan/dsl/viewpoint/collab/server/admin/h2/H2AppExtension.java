package fr.brarivan.dsl.viewpoint.collab.server.admin.h2;

import java.io.File;

import org.eclipse.emf.cdo.spi.server.IAppExtension;

/**
 * A no-op implementation of {@link IAppExtension}.
 */
public class H2AppExtension implements IAppExtension {

    /**
     * {@inheritDoc}
     */
    @Override
    public void start(File configFile) throws Exception {
        // No-op
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() throws Exception {
        // No-op
    }

}
