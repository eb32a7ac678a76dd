/*
 * Named role entity that owns its permissions: saving or deleting a role cascades to them, and
 * they are loaded together with the role.
 */
package su.obvaza.cashserver.core.cashregistry.domain;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;

@Entity
public class SecurityRole {

	@Id
	@GeneratedValue
	private Long id;

	private String name;

	/**
	 * The link is one-way, with role_id stored in the permission table. getPermissions returns
	 * this list itself, so callers add to it before saving.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "role_id")
	private List<SecurityPermission> permissions = new ArrayList<>();

	protected SecurityRole() {
	}

	public SecurityRole(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Authority form of the name: CASHIER gives ROLE_CASHIER, which is the authority the tests and
	 * example give the user.
	 */
	public String getRoleName() {
		return "ROLE_" + name;
	}

	public List<SecurityPermission> getPermissions() {
		return permissions;
	}
}
