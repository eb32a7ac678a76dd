/*
 * Adds an export action. getDeclaredFields on this class returns only exportAction, so the
 * parent's fields need a separate pass.
 */
package su.obvaza.yuki.action;

import org.eclipse.jface.action.IAction;

public class DirectoryExportActionGroup extends DirectoryEditActionGroup {

	private final IAction exportAction;

	public DirectoryExportActionGroup(IAction addAction, IAction editAction, IAction deleteAction, IAction exportAction) {
		super(addAction, editAction, deleteAction);
		this.exportAction = exportAction;
	}
}
