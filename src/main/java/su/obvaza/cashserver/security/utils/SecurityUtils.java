/*
 * Closes open workbench perspectives that are in a given id list when the injected controller
 * reports no rights for them.
 */
package su.obvaza.cashserver.security.utils;

import java.util.List;

import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.springframework.beans.factory.annotation.Autowired;

import su.obvaza.cashserver.security.GuiElementController;

/**
 * Закрытие открытых перспектив, на которые у пользователя нет прав.
 */
public class SecurityUtils {

	/**
	 * Static so that the static checkPerspectives can use the controller, which Spring injects
	 * through the instance setter below. The setter must have run before any check.
	 */
	private static GuiElementController guiElementController;

	@Autowired
	public void setGuiElementController(GuiElementController guiElementController) {
		SecurityUtils.guiElementController = guiElementController;
	}

	public static void checkPerspectives(List<String> perspectiveIds) {
		// Without a running workbench, for example in plain tests, there is nothing to close.
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			for (IWorkbenchPage page : window.getPages()) {
				for (IPerspectiveDescriptor perspective : page.getOpenPerspectives()) {
					if (perspectiveIds.contains(perspective.getId()) && !guiElementController.hasRightsPerspective(perspective.getId())) {
						// Closes without saving parts and leaves the page open.
						page.closePerspective(perspective, false, false);
					}
				}
			}
		}
	}
}
