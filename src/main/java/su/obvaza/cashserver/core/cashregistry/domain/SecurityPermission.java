/*
 * Persistent pairing of a secured element's id with an integer level. Roles own lists of these,
 * and the generated id exists only for persistence.
 */
package su.obvaza.cashserver.core.cashregistry.domain;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class SecurityPermission {

	@Id
	@GeneratedValue
	private Long id;

	@Embedded
	private SecurityObject securityObject;

	/**
	 * Stored exactly as given; no range check is made here.
	 */
	private int permission;

	protected SecurityPermission() {
	}

	public SecurityPermission(SecurityObject securityObject, int permission) {
		this.securityObject = securityObject;
		this.permission = permission;
	}

	public SecurityObject getSecurityObject() {
		return securityObject;
	}

	public int getPermission() {
		return permission;
	}
}
