// Stands in for the application server that hosts the transaction server's beans: its naming
// service, chosen by JndiContextFactory in the client's settings (ngdbini/NGOClientData.xml), and
// its EJB container, which here runs the beans in the caller's JVM.
package appserver;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Names resolve in two ways, with no list of beans:
 * - the name of a home interface (a remote home, or a local home such as
 *   com.garlevel.omni.jts.txn.local.NGOTransactionFreeLocalHome) gives that home; its bean is
 *   the class named after the interface create() gives, less "Local", plus "Bean";
 * - <package>.local.<database type>.<OPTION>LOCALHOME, as the handler beans build it, gives a home
 *   of the bean whose class name matches OPTION in any case, found in the bean packages below.
 *   Where <package>.local, .local.docdb or .local.docdb.saas holds the option's own Local and
 *   LocalHome interfaces, the home and its beans implement them, else <package>.TransactionHome
 *   and <package>.Transaction.
 * A "java:comp/env/" prefix is ignored. create() makes a new bean, remove() does nothing.
 */
public class AppServerContextFactory implements InitialContextFactory, InvocationHandler
{
	private static final HashMap packageClasses = new HashMap();

	/** None for the naming context; a home has the bean class and the interface create() gives; a bean also the bean. */
	private Class beanClass;
	private Class component;
	private Object bean;

	public AppServerContextFactory()
	{
	}

	private AppServerContextFactory(Class beanClass, Class component, Object bean)
	{
		this.beanClass = beanClass;
		this.component = component;
		this.bean = bean;
	}

	/** The beans' own new InitialContext() is served by this factory too, as in a container. */
	public Context getInitialContext(Hashtable environment)
	{
		if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null)
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, getClass().getName());
		return (Context) proxy(Context.class, new AppServerContextFactory());
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		String name = method.getName();
		if (method.getDeclaringClass() == Object.class)
			return method.invoke(this, args);
		if (beanClass == null && name.equals("lookup") && args[0] instanceof String)
			return lookup((String) args[0]);
		if (beanClass == null && name.equals("close"))
			return null;
		if (beanClass == null)
			throw new OperationNotSupportedException(name);
		if (bean == null && name.equals("create"))
			return proxy(component, new AppServerContextFactory(beanClass, component, beanClass.getDeclaredConstructor().newInstance()));
		if (bean == null || method.getDeclaringClass().getName().startsWith("javax.ejb."))
			return null;
		try
		{
			return bean.getClass().getMethod(name, method.getParameterTypes()).invoke(bean, args);
		}
		catch (InvocationTargetException e)
		{
			throw e.getCause();
		}
	}

	private Object lookup(String name) throws NamingException
	{
		if (name.startsWith("java:comp/env/"))
			name = name.substring("java:comp/env/".length());
		try
		{
			Class home = Class.forName(name);
			Class component = home.getMethod("create").getReturnType();
			return proxy(home, new AppServerContextFactory(Class.forName(component.getName().replaceFirst("Local$", "") + "Bean"), component, null));
		}
		catch (ClassNotFoundException | NoSuchMethodException e)
		{
		}
		int local = name.indexOf(".local.");
		int dot = name.lastIndexOf('.');
		if (local < 0 || dot <= local + 7 || !name.endsWith("LOCALHOME"))
			throw new NameNotFoundException(name);
		String pkg = name.substring(0, local);
		String type = name.substring(local + 7, dot).toLowerCase(Locale.ENGLISH);
		String option = name.substring(dot + 1, name.length() - "LOCALHOME".length()).toLowerCase(Locale.ENGLISH);
		String[] beanPackages = {pkg + "." + type + ".docdb", pkg + "." + type + ".isrvr", pkg + "." + type,
			pkg + ".docdb", pkg + ".docdb.saas", "com.garlevel.omni.jts.util"};
		for (int i = 0; i < beanPackages.length; i++)
		{
			String beanName = (String) classes(beanPackages[i]).get(option);
			if (beanName == null)
				continue;
			try
			{
				Class home = Class.forName(pkg + ".TransactionHome");
				Class component = Class.forName(pkg + ".Transaction");
				String[] localPackages = {pkg + ".local", pkg + ".local.docdb", pkg + ".local.docdb.saas"};
				for (int j = 0; j < localPackages.length; j++)
				{
					HashMap names = classes(localPackages[j]);
					if (names.containsKey(option + "localhome") && names.containsKey(option + "local"))
					{
						home = Class.forName((String) names.get(option + "localhome"));
						component = Class.forName((String) names.get(option + "local"));
						break;
					}
				}
				return proxy(home, new AppServerContextFactory(Class.forName(beanName), component, null));
			}
			catch (ClassNotFoundException e)
			{
				NamingException ne = new NameNotFoundException(name);
				ne.setRootCause(e);
				throw ne;
			}
		}
		throw new NameNotFoundException(name);
	}

	/** Lower-cased simple name to class name, for the classes of a package in class folders. */
	private static synchronized HashMap classes(String pkg)
	{
		HashMap names = (HashMap) packageClasses.get(pkg);
		if (names != null)
			return names;
		names = new HashMap();
		packageClasses.put(pkg, names);
		try
		{
			Enumeration folders = AppServerContextFactory.class.getClassLoader().getResources(pkg.replace('.', '/'));
			while (folders.hasMoreElements())
			{
				URL folder = (URL) folders.nextElement();
				String[] files = folder.getProtocol().equals("file") ? new File(folder.toURI()).list() : null;
				for (int i = 0; files != null && i < files.length; i++)
				{
					if (files[i].endsWith(".class") && files[i].indexOf('$') < 0)
					{
						String simpleName = files[i].substring(0, files[i].length() - 6);
						names.put(simpleName.toLowerCase(Locale.ENGLISH), pkg + "." + simpleName);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return names;
	}

	private static Object proxy(Class type, InvocationHandler handler)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, handler);
	}
}
