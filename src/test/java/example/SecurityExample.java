/*
 * Demo that builds a role from the command line, saves it, logs a user in with that role's
 * authority, and applies rights to a small view. The view's controls are created first, then the
 * controller applies rights, then ControlUtils walks the view and its action group to print each
 * element's resulting state. The Spring context is closed by try-with-resources.
 */
package example;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

import su.obvaza.cashserver.core.cashregistry.domain.SecurityObject;
import su.obvaza.cashserver.core.cashregistry.domain.SecurityPermission;
import su.obvaza.cashserver.core.cashregistry.domain.SecurityRole;
import su.obvaza.cashserver.core.cashregistry.repository.SecurityRoleRepository;
import su.obvaza.cashserver.security.ControlUtils;
import su.obvaza.cashserver.security.GuiElementController;
import su.obvaza.cashserver.security.SecurityAction;
import su.obvaza.yuki.action.DirectoryEditActionGroup;
import su.obvaza.yuki.action.DirectoryExportActionGroup;

/**
 * Пример: роль из аргументов (имя, затем пары id=уровень) применяется к небольшому представлению.
 */
public class SecurityExample {

	/**
	 * Expected arguments: a role name, then id=level pairs. For example, CASHIER
	 * example.GoodsView.priceText=1 gives role CASHIER with one permission at level 1.
	 */
	public static void main(String[] args) {
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("security-context.xml")) {
			SecurityRole role = new SecurityRole(args[0]);
			for (int i = 1; i < args.length; i++) {
				// Splits each pair on "="; the part after the sign must parse as an int.
				String[] idLevel = args[i].split("=");
				role.getPermissions().add(new SecurityPermission(new SecurityObject(idLevel[0]), Integer.parseInt(idLevel[1])));
			}
			// Saving the role also stores its permissions through the cascade.
			context.getBean(SecurityRoleRepository.class).save(role);
			// The authority must match getRoleName, ROLE_ plus the name, for the role to apply to
			// this user.
			SecurityContextHolder.getContext().setAuthentication(
					new UsernamePasswordAuthenticationToken("user", null, AuthorityUtils.createAuthorityList(role.getRoleName())));

			Display display = new Display();
			GoodsView view = new GoodsView();
			// The Text fields are null until createPartControl runs. ControlUtils skips null
			// fields, so rights are applied only after the controls exist.
			view.createPartControl(new Shell(display));
			context.getBean(GuiElementController.class).applyRights(GoodsView.class, view);

			ControlUtils controlUtils = new ControlUtils();
			// The empty prefix makes ids start with the view's class name.
			List<ControlUtils.SecurityElement> elements = controlUtils.getControls("", GoodsView.class, view);
			// The view's name is passed as the prefix so the group's action ids match the view's
			// ids. Two passes are needed because each pass reads only one class's declared fields:
			// add, edit and delete first, then export.
			elements.addAll(controlUtils.getControls(GoodsView.class.getName(), DirectoryEditActionGroup.class, view.commonActionGroup));
			elements.addAll(controlUtils.getControls(GoodsView.class.getName(), DirectoryExportActionGroup.class, view.commonActionGroup));
			for (ControlUtils.SecurityElement element : elements) {
				// Actions print only their enabled state; controls also print visibility.
				if (element.getValue() instanceof IAction) {
					System.out.printf("%s enabled=%s%n", element.getId(), ((IAction) element.getValue()).isEnabled());
				} else {
					Control control = (Control) element.getValue();
					System.out.printf("%s visible=%s enabled=%s%n", element.getId(), control.getVisible(), control.getEnabled());
				}
			}
			// Disposing the display also disposes the shell made on it.
			display.dispose();
		}
	}
}

/**
 * Package-private view whose field names become the element ids read above.
 */
class GoodsView extends ViewPart {

	Text nameText;

	Text priceText;

	Text noteText;

	/**
	 * Only export is a SecurityAction, so only it can be switched off through the security flag.
	 * The other three are plain anonymous Actions.
	 */
	DirectoryExportActionGroup commonActionGroup = new DirectoryExportActionGroup(new Action("add") {
	}, new Action("edit") {
	}, new Action("delete") {
	}, new SecurityAction("export"));

	@Override
	public void createPartControl(Composite parent) {
		nameText = new Text(parent, SWT.BORDER);
		priceText = new Text(parent, SWT.BORDER);
		noteText = new Text(parent, SWT.BORDER);
	}

	@Override
	public void setFocus() {
	}
}
