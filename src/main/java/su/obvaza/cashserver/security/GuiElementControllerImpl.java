/*
 * Applies role rights to SWT/JFace UI elements. ControlUtils collects a dialog's or view's fields,
 * and each one goes through a visibility pass and then an enablement pass via SecurityController,
 * whose guarded methods turn the element on when allowed. A denial arrives as
 * AccessDeniedException and is handled here by hiding or disabling the element, optionally
 * excluding it from GridLayout. Perspective switch buttons are handled separately, using flags
 * stored in the button data.
 */
package su.obvaza.cashserver.security;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.reflect.FieldUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.part.ViewPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;

import su.obvaza.cashserver.core.cashregistry.domain.SecurityObject;
import su.obvaza.cashserver.security.utils.SecurityUtils;
import su.obvaza.yuki.action.DirectoryEditActionGroup;
import su.obvaza.yuki.action.DirectoryExportActionGroup;

/**
 * Реализация контроллера элементов графического интерфейса
 * 
 */
public class GuiElementControllerImpl implements GuiElementController {

    private static final Logger log = LoggerFactory.getLogger(GuiElementControllerImpl.class);

    @Autowired
    private SecurityController securityController;

    /**
     * A single ControlUtils instance serves every reflection scan made by this controller.
     */
    private ControlUtils controlUtils = new ControlUtils();

    private void setVisibleToFields(List<ControlUtils.SecurityElement> controls, boolean collapse) {
        for (ControlUtils.SecurityElement element : controls) {
            setVisibleToField(element, collapse);
        }
    }

    private void setVisibleToField(ControlUtils.SecurityElement element, boolean collapse) {
        try {
            log.trace("work with filed id={}", element.getId());
            SecurityObject securityObject = new SecurityObject(element.getId());
            // Only CONTROL elements take part in the visibility pass; actions are skipped. A
            // control already hidden is not rechecked, so it stays hidden.
            if (element.getElementType() == ControlUtils.SecurityElementType.CONTROL) {
                Control control = getControl(element);
                if (control != null) {
                	if (control.getVisible()) {
                        securityController.setVisibleToField(securityObject, control);
                    }
                }
                // With collapse set, a granted control gets exclude=false so GridLayout keeps its
                // space.
                if (collapse) {
                    if (control.getLayoutData() instanceof GridData) {
                        ((GridData) control.getLayoutData()).exclude = false;
                    }
                }
            }
        } catch (AccessDeniedException e) {
            // The control is resolved again because the variable from the try block is out of
            // scope. Setting exclude=true with collapse lets the layout close the gap left by the
            // hidden control.
            Control control = getControl(element);
            control.setVisible(false);
            if (collapse) {
	            if (control.getLayoutData() instanceof GridData) {
	                ((GridData) control.getLayoutData()).exclude = true;
	            }
            }
            log.debug("No permissions to read field {}", element.getId());
        }
    }

	/**
	 * Reads the field named "commonActionGroup" declared on clazz (forceAccess true reaches
	 * non-public fields) and collects the elements of the object it holds, using prefix for their
	 * ids. For a DirectoryExportActionGroup, the fields declared on DirectoryEditActionGroup and
	 * DirectoryExportActionGroup are scanned explicitly as well. Reflection errors are logged and
	 * give an empty list.
	 */
	private List<ControlUtils.SecurityElement> getActions(String prefix, Class<?> clazz, Object element) {
        Field field = FieldUtils.getField(clazz, "commonActionGroup", true);
        Object obj = null;
        try {
            obj = field.get(element);
            List<ControlUtils.SecurityElement> controls = controlUtils.getControls(prefix, obj.getClass(), obj);
	         if (obj instanceof DirectoryExportActionGroup) {
	        	 controls.addAll(controlUtils.getControls(prefix, DirectoryEditActionGroup.class, obj));
	        	 controls.addAll(controlUtils.getControls(prefix, DirectoryExportActionGroup.class, obj));
	         }
	         return controls;
        } catch (IllegalArgumentException e) {
            log.error(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            log.error(e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    private void setEnabledToFields(List<ControlUtils.SecurityElement> controls) {
        for (ControlUtils.SecurityElement element : controls) {
            setEnabledToField(element);
        }
    }

    private void setEnabledToField(ControlUtils.SecurityElement element) {
        try {
        	SecurityObject securityObject = new SecurityObject(element.getId());
            // An enabled action is rechecked so the controller can confirm it. A SecurityAction is
            // checked even when disabled, so one switched off by an earlier denial can be
            // re-enabled when the right is now granted.
            if (element.getElementType() == ControlUtils.SecurityElementType.ACTION) {
                if (((IAction) element.getValue()).isEnabled()) {
                    securityController.setEnabledToField(securityObject, (IAction) element.getValue());
                }
                if (element.getValue() instanceof SecurityAction) {
                	securityController.setEnabledToField(securityObject, (IAction) element.getValue());
                }
            } else {
                Control control = getControl(element);
                if (control != null) {
                	if (control.isEnabled()) {
                        securityController.setEnabledToField(securityObject, control);
                    }
                }
            }
        } catch (AccessDeniedException e) {
            // Denial disables the action and also clears a SecurityAction's security flag, which
            // the controller sets again only on a later grant.
            if (element.getElementType() == ControlUtils.SecurityElementType.ACTION) {
                ((IAction) element.getValue()).setEnabled(false);
                if (element.getValue() instanceof SecurityAction) {
                    ((SecurityAction) element.getValue()).setSecurityEnabled(false);
                }
            } else {
                getControl(element).setEnabled(false);
            }
            log.debug("No permissions to write field {}", element.getId());
        }
    }

    /**
     * Accepts a bare Control or a ComboViewer, whose control is unwrapped; any other value gives
     * null.
     */
    private Control getControl(ControlUtils.SecurityElement element) {
        Control control = null;
        if (element.getValue() instanceof Control) {
            control = (Control) element.getValue();
        } else if (element.getValue() instanceof ComboViewer) {
            control = ((ComboViewer) element.getValue()).getControl();
        }
        return control;
    }

    @Override
    public void applyRightsPerspective(List<? extends Object> buttons, boolean isCashServer, boolean isVisiblePicklistPerspective) {

        // Selects which button data key to test: "server" for a cash server, "cash" otherwise.
        String viewMode = "cash";
        if (isCashServer) {
            viewMode = "server";
        }
        for (Button button : (List<Button>) buttons) {
            String perspectiveId = ((IPerspectiveDescriptor) button.getData()).getId();
            // Only an explicit Boolean.FALSE hides the button; absent data (null) does not.
            // Buttons that pass are left alone, except the picklist perspective, whose visibility
            // follows isVisiblePicklistPerspective.
            if (Boolean.FALSE.equals(button.getData(viewMode)) || Boolean.FALSE.equals(button.getData("dbVersionValid"))) {
                setVisiblePerspective(button, perspectiveId, false);
                continue;
            }
            if (! "ru.ssa.artixadmin.perspectives.PicklistPerspective".equals(perspectiveId)) {
                continue;
            }
            setVisiblePerspective(button, perspectiveId, isVisiblePicklistPerspective);
        }
    }

    /**
     * Shows or hides the button and makes GridLayout exclusion the opposite of visibility, so a
     * hidden button takes no space. The perspective id is passed to
     * SecurityUtils.checkPerspectives as a one-element list.
     */
    private static void setVisiblePerspective(Button button, String perspectiveId, boolean isVisible) {
        button.setVisible(isVisible);
        List<String> perspectiveIds = new ArrayList<>(1);
        perspectiveIds.add(perspectiveId);
        SecurityUtils.checkPerspectives(perspectiveIds);
        if (button.getLayoutData() instanceof GridData) {
            ((GridData) button.getLayoutData()).exclude = ! isVisible;
        }
    }

    @Override
    public boolean hasRightsPerspective(String id) {
        // canWithField changes nothing in the UI; only its access check matters, so a denial
        // becomes false and a pass becomes true.
        SecurityObject element = new SecurityObject(id);
        try {
            securityController.canWithField(element);
        } catch (AccessDeniedException e) {
            return false;
        }
        return true;
    }

    @Override
    public void applyRights(Class<?> clazz, Object element, String selector) {
        List<ControlUtils.SecurityElement> controls = controlUtils.getControls("", clazz, element);

	  // Dialogs also contribute fields found through the superclass scan. Views add their action
	  // group elements, prefixed with the class name, and their panel elements.
	  if (TitleAreaDialog.class.isAssignableFrom(clazz)) {
		  controls.addAll(controlUtils.getControlsOfSuperclass("", clazz, element));
	  }
        
	  if (ViewPart.class.isAssignableFrom(clazz)) {
	        controls.addAll(getActions(clazz.getName(), clazz, element));
	    	controls.addAll(controlUtils.getPanel("", clazz, element));
	  }

        // Visibility is applied before enablement, and collapse is false, so the layout exclusion
        // of these controls is never touched.
        setVisibleToFields(controls, false);
        setEnabledToFields(controls);
    }

    @Override
    public void applyRights(Class<?> clazz, Object element) {
        applyRights(clazz, element, null);
    }
}
