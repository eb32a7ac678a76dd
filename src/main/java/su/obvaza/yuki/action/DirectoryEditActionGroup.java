/*
 * Action group holding add, edit and delete actions in private fields. ControlUtils builds element
 * ids from field names, so renaming a field changes its id.
 */
package su.obvaza.yuki.action;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.actions.ActionGroup;

public class DirectoryEditActionGroup extends ActionGroup {

	private final IAction addAction;

	private final IAction editAction;

	private final IAction deleteAction;

	public DirectoryEditActionGroup(IAction addAction, IAction editAction, IAction deleteAction) {
		this.addAction = addAction;
		this.editAction = editAction;
		this.deleteAction = deleteAction;
	}
}
