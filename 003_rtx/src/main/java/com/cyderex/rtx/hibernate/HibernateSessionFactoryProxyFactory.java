/*
 * Wraps a Hibernate SessionFactory in a dynamic proxy that forwards every call. Each session
 * returned by openSession gets the ownerFilter enabled for the current owner and is wrapped in a
 * second proxy. The owner comes from the VolatileDatabaseProvider, which is handed the map from
 * ThreadLocalContext.getSessionContext(), so that context must be set on the calling thread before
 * openSession. The session proxy writes the same owner id into the WROWNERID property of entities
 * passed to save, saveOrUpdate and update, so reads are filtered and writes tagged alike.
 */
package com.cyderex.rtx.hibernate;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.ThreadLocalContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.hibernate.Filter;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.engine.jdbc.LobCreationContext;
import org.hibernate.event.EventSource;
import org.hibernate.jdbc.JDBCContext;

public class HibernateSessionFactoryProxyFactory {
	private HibernateSessionFactoryProxyFactory() {
	}

	/**
	 * Builds the proxy class in the delegate's class loader; any reflective failure, including one
	 * thrown while constructing the proxy, comes back as an RTXException.
	 */
	public static SessionFactory createFilterAwareSessionFactory(
			VolatileDatabaseProvider dbProvider, SessionFactory delegate)
			throws RTXException {
		try {
			SessionFactoryInvocationHandler handler = new SessionFactoryInvocationHandler(
					dbProvider, delegate);
			Class c = Proxy.getProxyClass(delegate.getClass().getClassLoader(),
					new Class[] { FilterAwareSessionFactory.class });
			Constructor constructor = c.getConstructor(new Class[] { InvocationHandler.class });
			return (SessionFactory) constructor.newInstance(new Object[] { handler });
		} catch (Exception e) {
			throw new RTXException("Unable to create proxy for session factory", e);
		}
	}
	/**
	 * Same construction as the factory proxy, but the handler also keeps the owner reference,
	 * which is null when the provider returned none.
	 */
	private static Session createFilterAwareSession(
			VolatileDatabaseProvider.VolatileDatabaseReference vdbRef, Session delegate) throws RTXException {
		try {
			SessionInvocationHandler handler = new SessionInvocationHandler(
					vdbRef, delegate);
			Class c = Proxy.getProxyClass(delegate.getClass().getClassLoader(),
					new Class[] { FilterAwareSession.class });
			Constructor constructor = c.getConstructor(new Class[] { InvocationHandler.class });
			return (Session) constructor.newInstance(new Object[] { handler });
		} catch (Exception e) {
			throw new RTXException("Unable to create proxy for session", e);
		}
	}
	private static final String OWNER_ID_PROPERTY_NAME = "WROWNERID";

	/**
	 * Joins both interfaces so the one proxy can be cast to SessionFactory or
	 * SessionFactoryImplementor.
	 */
	private interface FilterAwareSessionFactory extends SessionFactory,
			SessionFactoryImplementor {
	}

	private static class SessionFactoryInvocationHandler implements
			InvocationHandler {
		private final VolatileDatabaseProvider dbProvider;
		private final SessionFactory delegate;

		public SessionFactoryInvocationHandler(
				VolatileDatabaseProvider dbProvider, SessionFactory delegate) {
			this.dbProvider = dbProvider;
			this.delegate = delegate;
		}

		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			Object result;
			try {
				// Every call reaches the delegate first; the target exception is rethrown
				// unwrapped so callers see the original exception.
				result = method.invoke(delegate, args);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
			// Only sessions from openSession are filtered and wrapped; a session obtained through
			// any other method is returned as the delegate gave it.
			if ("openSession".equals(method.getName())) {
				if (result instanceof Session) {
					Session session = (Session) result;
					Map sessionContext = ThreadLocalContext.getSessionContext();
					if (sessionContext == null) {
						throw new RTXException(
								"Unable to locate the sessionContext, ensure that the ThreadLocalContext "
										+ "has been initialized.");
					}
					VolatileDatabaseProvider.VolatileDatabaseReference vdbRef = dbProvider
							.getVolatileDatabaseReference(sessionContext);
					// With no owner reference the session gets no filter but is still wrapped.
					if (vdbRef != null) {
						// The mappings must define a filter named ownerFilter with an ownerId
						// parameter.
						Filter f = session.enableFilter("ownerFilter");
						f.setParameter("ownerId", new Integer(vdbRef
								.getOwnerId()));
					}
					result = createFilterAwareSession(vdbRef, session);
				}
			}
			return result;
		}
	}

	/**
	 * Adds getDelegate so one proxy can recognise another and reach the raw session behind it.
	 */
	private interface FilterAwareSession extends EventSource,
			org.hibernate.classic.Session, JDBCContext.Context,
			LobCreationContext, SessionImplementor {
		Session getDelegate();
	}

	private static class SessionInvocationHandler implements InvocationHandler {
		private final VolatileDatabaseProvider.VolatileDatabaseReference vdbRef;
		private final Session delegate;

		public SessionInvocationHandler(VolatileDatabaseProvider.VolatileDatabaseReference vdbRef,
				Session delegate) {
			this.vdbRef = vdbRef;
			this.delegate = delegate;
		}

		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			if ("save".equals(method.getName())
					|| "saveOrUpdate".equals(method.getName())
					|| "update".equals(method.getName())) {
				// One-argument forms take the entity itself; two-argument forms take the entity
				// name first, so save("Order", order) stamps args[1].
				if (args.length == 1) {
					setOwnerId(args[0], vdbRef);
				} else {
					setOwnerId(args[1], vdbRef);
				}
			} else {
				if ("equals".equals(method.getName())) {
					// Two proxies are compared by their raw sessions, so two proxies over one
					// session compare equal.
					if (args[0] instanceof FilterAwareSession) {
						return method.invoke(delegate,
								new Object[] { ((FilterAwareSession) args[0])
										.getDelegate() });
					}
				} else if ("getDelegate".equals(method.getName())) {
					return delegate;
				}
			}
			// Reached for all other calls, including the write methods after the owner id is set.
			try {
				return method.invoke(delegate, args);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		}
	}

	/**
	 * Writes only where the bean has a writable WROWNERID property; any exception from the check
	 * or the write is swallowed, so the call goes on with the bean unchanged.
	 */
	private static void setOwnerId(Object bean, VolatileDatabaseProvider.VolatileDatabaseReference vdbRef) {
		try {
			if (PropertyUtils.isWriteable(bean, OWNER_ID_PROPERTY_NAME)) {
				PropertyUtils.setProperty(bean, OWNER_ID_PROPERTY_NAME,
						new Integer(vdbRef.getOwnerId()));
			}
		} catch (Exception e) {
			// ignore exception
		}
	}
}
