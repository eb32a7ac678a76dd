/*
 * JUnit tests that run the rights code against the Spring context from security-context.xml. One
 * context and one shell are shared by all tests. Before each test the user is logged in as
 * ROLE_CASHIER and the evaluator's held role data is discarded. saveRole replaces every stored
 * role with one CASHIER role. The tests then check permission levels, dialog and view fields, and
 * perspective buttons.
 */
package su.obvaza.cashserver.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.part.ViewPart;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

import su.obvaza.cashserver.core.cashregistry.domain.SecurityObject;
import su.obvaza.cashserver.core.cashregistry.domain.SecurityPermission;
import su.obvaza.cashserver.core.cashregistry.domain.SecurityRole;
import su.obvaza.cashserver.core.cashregistry.repository.SecurityRoleRepository;
import su.obvaza.yuki.action.DirectoryExportActionGroup;

class SecurityTest {

	/**
	 * The instance fields below read this context when each test instance is built, which relies
	 * on start() having run first.
	 */
	private static ClassPathXmlApplicationContext context;

	private static Shell shell;

	private final SecurityRoleRepository repository = context.getBean(SecurityRoleRepository.class);

	private final CustomPermissionEvaluator evaluator = context.getBean(CustomPermissionEvaluator.class);

	private final GuiElementController controller = context.getBean(GuiElementController.class);

	@BeforeAll
	static void start() {
		context = new ClassPathXmlApplicationContext("security-context.xml");
		shell = new Shell(Display.getDefault());
	}

	@BeforeEach
	void login() {
		SecurityContextHolder.getContext().setAuthentication(user("ROLE_CASHIER"));
		// Discards role data held from earlier checks. permissionFollowsRoleLevel shows that
		// without this, an earlier role keeps applying.
		evaluator.disposeSecurityRole();
	}

	private static Authentication user(String... authorities) {
		return new UsernamePasswordAuthenticationToken("user", null, AuthorityUtils.createAuthorityList(authorities));
	}

	/** Заменяет роли одной ролью CASHIER с парами id, уровень. */
	private void saveRole(Object... idLevels) {
		// Deletes every role first, so only the new CASHIER role remains. Arguments alternate a
		// String id and an Integer level: ("X", 4) gives one permission, X at level 4.
		repository.deleteAll();
		SecurityRole role = new SecurityRole("CASHIER");
		for (int i = 0; i < idLevels.length; i += 2) {
			role.getPermissions().add(new SecurityPermission(new SecurityObject((String) idLevels[i]), (Integer) idLevels[i + 1]));
		}
		repository.save(role);
	}

	private boolean allowed(Authentication user, String id, String permission) {
		return evaluator.hasPermission(user, new SecurityObject(id), permission);
	}

	@Test
	void permissionFollowsRoleLevel() {
		// With X at level 4, the test expects READ on X to be refused and CREATE to be granted. It
		// expects an id with no permission to allow ADMINISTRATION, and a user without
		// ROLE_CASHIER to be granted CREATE.
		saveRole("X", 4);
		Authentication cashier = user("ROLE_CASHIER", "ROLE_CLERK");
		assertFalse(allowed(cashier, "X", "READ"));
		assertTrue(allowed(cashier, "X", "CREATE"));
		assertTrue(allowed(cashier, "Y", "ADMINISTRATION"));
		assertTrue(allowed(user("ROLE_OTHER"), "X", "CREATE"));

		// An added CLERK role that sets X to 0 does not take CREATE away from a user who holds
		// both authorities.
		SecurityRole clerk = new SecurityRole("CLERK");
		clerk.getPermissions().add(new SecurityPermission(new SecurityObject("X"), 0));
		repository.save(clerk);
		evaluator.disposeSecurityRole();
		assertTrue(allowed(cashier, "X", "CREATE"));

		// Replacing the role with X at 0 changes nothing until disposeSecurityRole is called; only
		// after that is CREATE refused.
		saveRole("X", 0);
		assertTrue(allowed(cashier, "X", "CREATE"));
		evaluator.disposeSecurityRole();
		assertFalse(allowed(cashier, "X", "CREATE"));
	}

	/**
	 * nameText is declared here, not in GoodsDialog.
	 */
	static class BaseDialog extends TitleAreaDialog {
		Text nameText;

		BaseDialog(Shell shell) {
			super(shell);
		}
	}

	static class GoodsDialog extends BaseDialog {
		Text priceText;
		ComboViewer unitViewer;

		GoodsDialog(Shell shell) {
			super(shell);
		}
	}

	@Test
	void dialogHidesUnreadableAndDisablesReadOnlyFields() {
		String id = GoodsDialog.class.getName();
		// The expected id for the inherited nameText still carries GoodsDialog's name. The test
		// expects level 0 to hide nameText, level 1 to keep priceText visible but disabled, and
		// level 3 to leave the ComboViewer's control visible and enabled.
		saveRole(id + ".nameText", 0, id + ".priceText", 1, id + ".unitViewer", 3);
		GoodsDialog dialog = new GoodsDialog(shell);
		dialog.nameText = new Text(shell, SWT.NONE);
		dialog.priceText = new Text(shell, SWT.NONE);
		dialog.unitViewer = new ComboViewer(shell);

		controller.applyRights(GoodsDialog.class, dialog);

		assertFalse(dialog.nameText.getVisible());
		assertTrue(dialog.priceText.getVisible());
		assertFalse(dialog.priceText.getEnabled());
		assertTrue(dialog.unitViewer.getControl().getVisible());
		assertTrue(dialog.unitViewer.getControl().getEnabled());
	}

	/**
	 * Creates its Text on the shared shell during construction, so start() must already have run.
	 */
	static class GoodsPanel {
		Text filterText = new Text(shell, SWT.NONE);
	}

	static class GoodsView extends ViewPart {
		IAction addAction = new Action("add") {
		};
		SecurityAction exportAction = new SecurityAction("export");
		/**
		 * The delete action is null; ControlUtils drops null field values, so the group still
		 * loads.
		 */
		DirectoryExportActionGroup commonActionGroup = new DirectoryExportActionGroup(addAction, new Action("edit") {
		}, null, exportAction);
		/**
		 * The field must be named panel, the name getPanel looks for.
		 */
		GoodsPanel panel = new GoodsPanel();

		@Override
		public void createPartControl(Composite parent) {
		}

		@Override
		public void setFocus() {
		}
	}

	@Test
	void viewDisablesActionsWithoutWriteUntilGranted() {
		String id = GoodsView.class.getName();
		// addAction and exportAction get level 1 and the panel's filterText gets level 0. The test
		// expects both actions disabled and filterText hidden.
		saveRole(id + ".addAction", 1, id + ".exportAction", 1, id + ".filterText", 0);
		GoodsView view = new GoodsView();
		List<Object> enabledEvents = new ArrayList<>();
		view.exportAction.addPropertyChangeListener(event -> enabledEvents.add(event.getNewValue()));

		controller.applyRights(GoodsView.class, view);

		assertFalse(view.addAction.isEnabled());
		assertFalse(view.exportAction.isEnabled());
		assertFalse(view.panel.filterText.getVisible());
		// The security flag still holds the action off, because isEnabled combines both flags.
		view.exportAction.setEnabled(true);
		assertFalse(view.exportAction.isEnabled());

		enabledEvents.clear();
		// Raising exportAction to 2 and discarding held role data before reapplying should enable
		// it. The test expects exactly one change event, carrying TRUE.
		saveRole(id + ".exportAction", 2);
		evaluator.disposeSecurityRole();
		controller.applyRights(GoodsView.class, view);
		assertTrue(view.exportAction.isEnabled());
		assertEquals(Arrays.asList(Boolean.TRUE), enabledEvents);
	}

	/**
	 * The button's data is a proxy IPerspectiveDescriptor whose methods all return perspectiveId.
	 * A second data entry under key is set to FALSE.
	 */
	private static Button perspectiveButton(String perspectiveId, String key) {
		Button button = new Button(shell, SWT.PUSH);
		button.setData(Proxy.newProxyInstance(SecurityTest.class.getClassLoader(), new Class<?>[] { IPerspectiveDescriptor.class },
				(proxy, method, args) -> perspectiveId));
		button.setData(key, Boolean.FALSE);
		return button;
	}

	@Test
	void perspectiveButtonsFollowModeVersionAndPicklistFlag() {
		Button serverOff = perspectiveButton("a", "server");
		Button cashOff = perspectiveButton("b", "cash");
		Button oldDb = perspectiveButton("c", "dbVersionValid");
		Button picklist = perspectiveButton("ru.ssa.artixadmin.perspectives.PicklistPerspective", "none");

		controller.applyRightsPerspective(Arrays.asList(serverOff, cashOff, oldDb, picklist), true, false);
		assertFalse(serverOff.getVisible());
		assertTrue(cashOff.getVisible());
		assertFalse(oldDb.getVisible());
		assertFalse(picklist.getVisible());

		controller.applyRightsPerspective(Arrays.asList(cashOff, picklist), false, true);
		assertFalse(cashOff.getVisible());
		assertTrue(picklist.getVisible());

		saveRole("b", 1);
		assertFalse(controller.hasRightsPerspective("b"));
		assertTrue(controller.hasRightsPerspective("a"));
	}
}
