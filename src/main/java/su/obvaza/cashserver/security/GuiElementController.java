/*
 * Operations that apply the current user's rights to GUI elements: perspective buttons, single
 * perspective ids, and the controls and actions held in an object's fields.
 */
package su.obvaza.cashserver.security;

import java.util.List;

/**
 * Контроллер элементов графического интерфейса
 */
public interface GuiElementController {

	public void applyRightsPerspective(List<? extends Object> buttons, boolean isCashServer, boolean isVisiblePicklistPerspective);

	public boolean hasRightsPerspective(String id);

	public void applyRights(Class<?> clazz, Object element, String selector);

	public void applyRights(Class<?> clazz, Object element);
}
