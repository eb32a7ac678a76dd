/*
 * Action whose effective enabled state is the AND of a security flag and the ordinary Action flag.
 */
package su.obvaza.cashserver.security;

import org.eclipse.jface.action.Action;

/**
 * Действие, недоступное, пока его запрещают права пользователя.
 */
public class SecurityAction extends Action {

	private boolean securityEnabled = true;

	public SecurityAction(String text) {
		super(text);
	}

	public void setSecurityEnabled(boolean securityEnabled) {
		// Compares the effective state before and after the change, so listeners get an ENABLED
		// event only when the visible result flips.
		boolean oldEnabled = isEnabled();
		this.securityEnabled = securityEnabled;
		if (oldEnabled != isEnabled()) {
			firePropertyChange(ENABLED, oldEnabled, isEnabled());
		}
	}

	@Override
	public boolean isEnabled() {
		// A plain setEnabled(true) cannot override a false security flag.
		return securityEnabled && super.isEnabled();
	}
}
