/*
 * One callback for discarding whatever security role data the implementer holds.
 */
package su.obvaza.cashserver.security;

public interface SecurityRoleUpdate {

	public void disposeSecurityRole();
}
