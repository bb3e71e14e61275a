// Stand-in for the collaborative server admin that loads this plug-in: only what the plug-in and the host example call.
package fr.brarivan.dsl.viewpoint.collab.server.admin.api.user;

/**
 * A user that the admin is asked to add to a repository.
 */
public class NewUser {
}
