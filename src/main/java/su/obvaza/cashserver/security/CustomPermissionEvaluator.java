/*
 * Decides Spring Security hasPermission checks by matching the user's authorities against
 * role/permission records loaded from SecurityRoleRepository. The records are cached on first use
 * and reloaded after disposeSecurityRole clears them. init maps permission names to bit flags, and
 * a stored permission grants access when its mask shares a bit with the requested flag. An object
 * with no record under any of the user's roles is allowed.
 */
package su.obvaza.cashserver.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.access.hierarchicalroles.RoleHierarchy;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

import su.obvaza.cashserver.core.cashregistry.domain.SecurityPermission;
import su.obvaza.cashserver.core.cashregistry.domain.SecurityRole;
import su.obvaza.cashserver.core.cashregistry.repository.SecurityRoleRepository;

public class CustomPermissionEvaluator implements PermissionEvaluator, SecurityRoleUpdate {

	private static final Logger log = LoggerFactory.getLogger(CustomPermissionEvaluator.class);

	@Autowired
	private SecurityRoleRepository securityRoleRepository;

	private RoleHierarchy roleHierarchy;

	/**
	 * Null means "not loaded yet": readSecurityRole fills it lazily and disposeSecurityRole resets
	 * it so the next check reloads from the repository.
	 */
	private List<SecurityRole> securityRoles = null;

	private Map<String, Integer> securityRights;

	@PostConstruct
	public void init() {
		// Each name maps to one bit. For example, a stored mask 0x03 (READ|WRITE) & WRITE 0x02
		// gives 0x02, so access is granted, while 0x03 & DELETE 0x08 gives 0, so it is not.
		securityRights = new HashMap<>();
		securityRights.put("READ", 0x01);
		securityRights.put("WRITE", 0x02);
		securityRights.put("CREATE", 0x04);
		securityRights.put("DELETE", 0x08);
		securityRights.put("ADMINISTRATION", 0x10);
	}

	/**
	 * Проверка права доступа к объекту по ролям пользователя.
	 * Если для объекта нет записи о правах, доступ разрешён.
	 */
	@Override
	public boolean hasPermission(Authentication authentication, Object targetDomainObject, Object permission) {

		// Load roles and determine user authorities.
		readSecurityRole();
		// Only the authority strings granted directly are compared with role names; roleHierarchy
		// is not consulted here.
		Collection<? extends GrantedAuthority> auths = authentication.getAuthorities();

		// Extract authorities.
		List<String> userRoles = new ArrayList<>();
		for (GrantedAuthority auth : auths) {
			userRoles.add(auth.getAuthority());
		}
		// Starts true so an object with no record is allowed. It turns false as soon as a record
		// for this object is found under one of the user's roles, and only a record whose mask
		// contains the requested bit returns true.
		boolean result = true;
		for (SecurityRole securityRole : securityRoles) {
			if (userRoles.contains(securityRole.getRoleName())) {
				for (SecurityPermission securityPermission : securityRole.getPermissions()) {
					try {
						if (securityPermission != null && securityPermission.getSecurityObject() != null && securityPermission.getSecurityObject().equals(targetDomainObject)) {
							result = false;
							// A permission name missing from securityRights makes get return null,
							// and unboxing then throws; the catch logs both values and rethrows.
							if ((securityPermission.getPermission() & securityRights.get(permission)) != 0) {
								return true;
							}
						}
					} catch (RuntimeException e) {
						log.error("securityPermission={}, targetDomainObject={}", securityPermission, targetDomainObject);
						log.error(e.getMessage(), e);
						throw e;
					}
				}
			}
		}
		return result;
	}

	private void readSecurityRole() {
		// Each role listed by findAll is fetched again by name before caching. On any exception
		// the cache is left null, so the next check retries the load.
		if (securityRoles == null) {
			List<SecurityRole> roles = securityRoleRepository.findAll();
			securityRoles = new ArrayList<>();
			try {
				for (SecurityRole role : roles) {
					securityRoles.add(securityRoleRepository.findByName(role.getName()));
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				securityRoles = null;
			}
		}
	}

	@Override
	public void disposeSecurityRole() {
		// Drops the cache so the next hasPermission call reads roles and permissions from the
		// repository again.
		securityRoles = null;
	}

	@Override
	public boolean hasPermission(Authentication authentication, Serializable targetId, String targetType, Object permission) {
		// The id/type form always denies.
		return false;
	}

	/**
	 * Returns the authority string of the first element the hierarchy yields, or null when there
	 * is none or when any exception occurs, including an unset roleHierarchy.
	 */
	private String getRole(Authentication authentication) {
		String highestRole = null;
		try {
			Collection<? extends GrantedAuthority> auths = roleHierarchy.getReachableGrantedAuthorities(authentication.getAuthorities());

			// Take the first reachable authority.
			for (Iterator iterator = auths.iterator(); iterator.hasNext();) {
				GrantedAuthority auth = (GrantedAuthority) iterator.next();
				highestRole = auth.getAuthority();
				break;
			}
		} catch (Exception e) {
		}

		return highestRole;
	}

	public RoleHierarchy getRoleHierarchy() {
		return roleHierarchy;
	}

	public void setRoleHierarchy(RoleHierarchy roleHierarchy) {
		this.roleHierarchy = roleHierarchy;
	}

}
