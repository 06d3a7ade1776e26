package com.solrotix.marcus.notification.framework;

import com.solrotix.marcus.apt.notification.processor.SendMethod;
import com.solrotix.marcus.apt.notification.processor.SendType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.jboss.system.ServiceMBeanSupport;
import org.jboss.util.naming.NonSerializableFactory;

/**
 * Base of the notification services. The sender interface S, marked with {@link SendType}, names
 * the service and its listener; each of its {@link SendMethod}s sendX(args) is passed to receiveX(args)
 * of every listener L registered with the service. While started, the service is bound in its
 * naming context under the SendType's serviceName, so that listeners in the server find it.
 */
public abstract class NotificationServiceFramework<S, L> extends ServiceMBeanSupport
	implements NotificationServiceFrameworkMBean<S, L> {

	private final Class<S> senderClass;

	private final Class<?> listenerClass;

	private final SendType sendType;

	private final Context context;

	private final List<L> listeners = new CopyOnWriteArrayList<L>();

	private final S sender;

	/** A service bound in the local naming context. */
	protected NotificationServiceFramework(Class<S> senderClass) throws Exception {
		this(senderClass, new InitialContext());
	}

	/** A service bound in the given naming context. */
	protected NotificationServiceFramework(Class<S> senderClass, Context context) throws Exception {
		this.senderClass = senderClass;
		this.context = context;
		sendType = senderClass.getAnnotation(SendType.class);
		if (sendType == null) {
			throw new IllegalArgumentException(senderClass.getName() + " is not marked as a SendType");
		}
		listenerClass = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1];
		sender = senderClass.cast(Proxy.newProxyInstance(senderClass.getClassLoader(), new Class<?>[] {senderClass}, new Sender()));
	}

	public S getSender() {
		return sender;
	}

	public void registerListener(L listener) {
		synchronized (listeners) {
			if (sendType.exclusive() && !listeners.isEmpty() && !listeners.contains(listener)) {
				throw new IllegalStateException(sendType.serviceName() + " takes one " + sendType.listenerName() + " only");
			}
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void unregisterListener(L listener) {
		listeners.remove(listener);
	}

	public String getJndiName() {
		return sendType.serviceName();
	}

	protected void startService() throws Exception {
		NonSerializableFactory.rebind(context, getJndiName(), this);
	}

	protected void stopService() throws Exception {
		context.unbind(getJndiName());
		NonSerializableFactory.unbind(getJndiName());
	}

	/** Calls receiveX of every listener for each sendX; a listener that fails is logged and skipped. */
	private class Sender implements InvocationHandler {

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == Object.class) {
				return method.getName().equals("equals") ? proxy == args[0]
					: method.getName().equals("hashCode") ? System.identityHashCode(proxy)
					: senderClass.getSimpleName() + " of " + sendType.serviceName();
			}
			if (!method.isAnnotationPresent(SendMethod.class) || !method.getName().startsWith("send")) {
				throw new UnsupportedOperationException(method.getName() + " is not a send method");
			}
			Method receive = listenerClass.getMethod("receive" + method.getName().substring(4), method.getParameterTypes());
			for (L listener : listeners) {
				try {
					receive.invoke(listener, args);
				} catch (InvocationTargetException e) {
					log.warn(sendType.listenerName() + " " + listener + " failed on " + receive.getName(), e.getCause());
				}
			}
			return null;
		}
	}
}
