/*
 * Tests that two modules, orders and billing, configured from class-path resources, share one
 * enterprise application. They get one application object, one localization service, each other's
 * model service under a module prefix and one session manager. A value bound in one module's
 * session context is seen from the other when it is a model session parameter or has the WR_SHARED
 * prefix. A session idle longer than the application's timeout becomes invalid. Both managers are
 * created and both modules are notified they can start before any service is used.
 */
package com.cyderex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXResourceLocator;
import com.cyderex.rtx.application.ApplicationFactory;
import com.cyderex.rtx.application.EnterpriseApplicationInstanceProvider;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.application.RTXSession;
import com.cyderex.rtx.application.RTXSessionManager;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.RuntimeConfiguration;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

/**
 * An enterprise application of two modules, orders and billing. It is not the example: the
 * application's resources are on the class path (src/test/resources: descr/_application.descr,
 * descr/_model.descr, descr/_i18n.descr, conf/AppConfig.properties, conf/AppLogConfig.properties,
 * datamodel.xml) and each module's are under its id (orders/WEB-INF/descr, billing/WEB-INF/descr).
 */
public class EnterpriseApplicationTest {

	/**
	 * Resources come from the class path under the module id with any leading slash of the name
	 * removed, so /WEB-INF/descr/x becomes orders/WEB-INF/descr/x; the working folder lies under
	 * target/enterprise.
	 */
	private static RuntimeConfiguration module(final String id) throws RTXException {
		RTXResourceLocator locator = new RTXResourceLocator() {
			public InputStream getInputStream(String name) {
				return getClass().getClassLoader().getResourceAsStream(id + "/" + StringUtils.removeStart(name, "/"));
			}
		};
		return new RuntimeConfiguration(id, id, locator, new File("target/enterprise/" + id).getAbsolutePath()).configure();
	}

	@Test
	public void twoModulesShareTheApplicationAndItsSessionsWhichExpireWhenIdle() throws Exception {
		String provider = EnterpriseApplicationInstanceProvider.class.getName();
		RuntimeConfiguration ordersConfig = module("orders");
		RuntimeConfiguration billingConfig = module("billing");
		RTXApplication application = ApplicationFactory.lookupApplication(provider, ordersConfig);
		// The same provider class, looked up from either module's configuration, must return the
		// same application object.
		assertSame(application, ApplicationFactory.lookupApplication(provider, billingConfig));
		RTXManager orders = application.createRuntimeManager(ordersConfig);
		RTXManager billing = application.createRuntimeManager(billingConfig);
		application.notifyCanStart("orders");
		application.notifyCanStart("billing");
		try {
			assertSame(orders.getLocalizationService(), billing.getLocalizationService());
			assertSame(billing.getModelService(), orders.getService("billing:_model"));
			// customer is the first session parameter of the orders model, which is why it is
			// shared below.
			assertEquals("customer", ((com.cyderex.rtx.core.ModelService.SessionParameter) orders.getModelService()
					.getSessionParameters().get(0)).id);

			RTXSessionManager sessions = application.getSessionManager();
			RTXSession session = sessions.createNewSession();
			Map inOrders = session.bind(ContextFactory.createNewSessionContext());
			Map inBilling = session.bind(ContextFactory.createNewSessionContext());
			// customer is shared as a session parameter, WR_SHARED.cart is shared under its name
			// without the prefix, and page is neither, so it stays in orders only.
			inOrders.put("customer", "Ada");
			inOrders.put("WR_SHARED.cart", "3 items");
			inOrders.put("page", "list");
			assertEquals("Ada", inBilling.get("customer"));
			assertEquals("3 items", inBilling.get("cart"));
			assertNull(inBilling.get("page"));
			assertSame(session, sessions.lookupSession(session.getId()));

			// two idle minutes, longer than the one-minute SessionTimeout of the application, without waiting them
			Field lastAccess = session.getClass().getDeclaredField("lastAccessedTime");
			lastAccess.setAccessible(true);
			lastAccess.setLong(session, System.currentTimeMillis() - 2 * 60 * 1000);
			assertFalse(sessions.isValidSession(session.getId()));
			assertNull(sessions.lookupSession(session.getId()));
		} finally {
			// Runs even when an assertion fails, so the application does not outlive the test.
			application.stop();
		}
	}
}
