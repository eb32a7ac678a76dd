/*
 * Spring Data repository for roles.
 */
package su.obvaza.cashserver.core.cashregistry.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import su.obvaza.cashserver.core.cashregistry.domain.SecurityRole;

public interface SecurityRoleRepository extends JpaRepository<SecurityRole, Long> {

	/**
	 * Query derived from the method name, matching on the name column; returns null when no role
	 * has that name.
	 */
	public SecurityRole findByName(String name);
}
