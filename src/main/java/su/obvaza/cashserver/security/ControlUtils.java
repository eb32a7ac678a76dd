/*
 * Collects the Control, ComboViewer and IAction values held in an object's fields and tags each
 * one with an id and a type. Three public entry points choose whose declared fields are read: the
 * class itself, its direct superclass, or the object in its field named panel. Each entry point
 * passes through getElements, which reads every field by reflection with forced access.
 */
package su.obvaza.cashserver.security;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.reflect.FieldUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.widgets.Control;

/**
 * Поиск защищаемых элементов (элементов управления и действий) в полях объекта.
 * Идентификатор элемента: префикс (или имя класса) + "." + имя поля.
 */
public class ControlUtils {

	public enum SecurityElementType {
		CONTROL, ACTION
	}

	public static class SecurityElement {

		private final String id;

		private final SecurityElementType elementType;

		private final Object value;

		public SecurityElement(String id, SecurityElementType elementType, Object value) {
			this.id = id;
			this.elementType = elementType;
			this.value = value;
		}

		public String getId() {
			return id;
		}

		public SecurityElementType getElementType() {
			return elementType;
		}

		public Object getValue() {
			return value;
		}
	}

	public List<SecurityElement> getControls(String prefix, Class<?> clazz, Object element) {
		return getElements(prefix, clazz, clazz, element);
	}

	/**
	 * Reads only the fields declared in the direct superclass but still builds ids from clazz, so
	 * inherited fields get the subclass's name.
	 */
	public List<SecurityElement> getControlsOfSuperclass(String prefix, Class<?> clazz, Object element) {
		return getElements(prefix, clazz, clazz.getSuperclass(), element);
	}

	public List<SecurityElement> getPanel(String prefix, Class<?> clazz, Object element) {
		// getField also searches superclasses and forces access. A missing field or a null panel
		// yields an empty, mutable list.
		Field field = FieldUtils.getField(clazz, "panel", true);
		Object panel = field == null ? null : readField(field, element);
		if (panel == null) {
			return new ArrayList<>();
		}
		// The ids use clazz, not the panel's class. SecurityTest's GoodsPanel.filterText gets the
		// id SecurityTest$GoodsView.filterText.
		return getElements(prefix, clazz, panel.getClass(), panel);
	}

	private List<SecurityElement> getElements(String prefix, Class<?> clazz, Class<?> fieldsClass, Object element) {
		// The prefix must not be null. An empty prefix with example.GoodsView gives ids such as
		// example.GoodsView.nameText.
		String idPrefix = prefix.isEmpty() ? clazz.getName() : prefix;
		List<SecurityElement> elements = new ArrayList<>();
		// getDeclaredFields skips inherited fields. Null values and values of other types are left
		// out, and IAction is tested first.
		for (Field field : fieldsClass.getDeclaredFields()) {
			Object value = readField(field, element);
			String id = idPrefix + "." + field.getName();
			if (value instanceof IAction) {
				elements.add(new SecurityElement(id, SecurityElementType.ACTION, value));
			} else if (value instanceof Control || value instanceof ComboViewer) {
				elements.add(new SecurityElement(id, SecurityElementType.CONTROL, value));
			}
		}
		return elements;
	}

	private Object readField(Field field, Object element) {
		try {
			return FieldUtils.readField(field, element, true);
		} catch (IllegalAccessException e) {
			// Wraps the checked exception so callers need not declare it.
			throw new IllegalStateException(e);
		}
	}
}
