/*
 * Turns a granted right into a UI state change. In SecurityControllerImpl each call is
 * access-checked, and a denial surfaces as AccessDeniedException rather than as a return value.
 */
package su.obvaza.cashserver.security;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Control;

import su.obvaza.cashserver.core.cashregistry.domain.SecurityObject;

public interface SecurityController {

	public void setEnabledToField(SecurityObject fieldId, Control obj);

	public void setVisibleToField(SecurityObject fieldId, Control obj);
	
	public void setEnabledToField(SecurityObject fieldId, IAction obj);

	public void canWithField(SecurityObject fieldId);
}
