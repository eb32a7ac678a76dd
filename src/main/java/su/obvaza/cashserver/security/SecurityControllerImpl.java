/*
 * Each method carries a @PreAuthorize hasPermission expression that Spring Security evaluates,
 * using the SecurityObject and 'READ' or 'WRITE', before the body runs. A denial throws
 * AccessDeniedException and the body, which only switches the element on, is skipped.
 */
package su.obvaza.cashserver.security;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Control;
import org.springframework.security.access.prepost.PreAuthorize;

import su.obvaza.cashserver.core.cashregistry.domain.SecurityObject;

public class SecurityControllerImpl implements SecurityController {

	@Override
	@PreAuthorize("hasPermission(#fieldId, 'WRITE')")
	public void setEnabledToField(SecurityObject fieldId, Control obj) {
		obj.setEnabled(true);
	}

	@Override
	@PreAuthorize("hasPermission(#fieldId, 'READ')")
	public void setVisibleToField(SecurityObject fieldId, Control obj) {
		obj.setVisible(true);
	}

	@Override
	@PreAuthorize("hasPermission(#fieldId, 'WRITE')")
	public void setEnabledToField(SecurityObject fieldId, IAction obj) {
		obj.setEnabled(true);
		if (obj instanceof SecurityAction) {
			((SecurityAction)obj).setSecurityEnabled(true);
		}
	}

	/**
	 * The empty body makes a call to this method act purely as a WRITE permission test.
	 */
	@Override
	@PreAuthorize("hasPermission(#fieldId, 'WRITE')")
	public void canWithField(SecurityObject fieldId) {
	}

}
