/*
 * Generates simple JavaBean classes at runtime with BCEL. A caller names a class, its superclass,
 * its interfaces and its typed properties. The loader then builds bytecode with a private _name
 * field and getName/setName methods for each property. getClass stores the request in service
 * fields, and findClass reads them back, so both must run under one lock, which the synchronized
 * getClass overloads provide. Only names starting with webml. are generated.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXBeanClassService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class DefaultBeanClassService extends AbstractService implements
		RTXBeanClassService {

	protected Map dynaClasses;

	/**
	 * Shared by all instances; it is appended to class names when appendIndex is set and
	 * incremented on each dispose, so a rebuilt service asks for names that have not been defined
	 * before.
	 */
	protected static int count = 0;

	protected BeanClassLoader classLoader;

	/**
	 * These request fields are written by getClass and read by BeanClassLoader.findClass, so they
	 * describe only the most recent request.
	 */
	protected String superClassName;

	protected String[] interfaces;

	protected String[] properties;

	protected Class[] types;

	protected boolean appendIndex;

	public static final String RTX_KEY = "rtx/core/bean-class";

	public DefaultBeanClassService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		init(mgr);
	}

	protected void init(RTXManager mgr) throws RTXException {
		classLoader = new BeanClassLoader(this, mgr.getClass().getClassLoader());
		dynaClasses = new HashMap();
	}

	public synchronized Class getClass(String className,
			String superClassName, String[] properties, Class[] types,
			boolean appendIndex) throws ClassNotFoundException {
		// Delegates with no interfaces.
		return getClass(className, superClassName, null, properties, types,
				appendIndex);
	}

	public synchronized Class getClass(String className,
			String superClassName, String[] interfaces, String[] properties,
			Class[] types, boolean appendIndex) throws ClassNotFoundException {
		this.superClassName = superClassName;
		this.properties = properties;
		this.types = types;
		this.appendIndex = appendIndex;
		this.interfaces = interfaces;
		// With appendIndex the current count is appended, e.g. webml.Foo with count 2 loads
		// webml.Foo2.
		if (appendIndex) {
			return classLoader.loadClass(new StringBuffer(String.valueOf(className)).append(
					count).toString());
		} else {
			return classLoader.loadClass(className);
		}
	}

	public void dispose() {
		count++;
		// Afterwards classLoader and dynaClasses are null, so calling getClass on a disposed
		// service throws NullPointerException.
		classLoader.reset();
		classLoader = null;
		dynaClasses.clear();
		dynaClasses = null;
	}

	static class BeanClassLoader extends ClassLoader {

		private Map loadedClasses;
		
		final DefaultBeanClassService service;

		public BeanClassLoader(DefaultBeanClassService service, ClassLoader parent) {
			super(parent);
			this.service = service;
			loadedClasses = new Hashtable();			
		}

		public void reset() {
			if (loadedClasses != null) {
				loadedClasses.clear();
			}

			// Clears the global PropertyUtils descriptor cache, which may hold introspection data
			// for the generated classes.
			PropertyUtils.clearDescriptors();
		}

		public Class findClass(String className) throws ClassNotFoundException {
			// Names ending in BeanInfo are excluded, so an introspector's BeanInfo lookup for a
			// generated bean gets ClassNotFoundException rather than a generated class.
			if (className.startsWith("webml.")
					&& !className.endsWith("BeanInfo")) {
				if (loadedClasses.get(className) != null) {
					return (Class) loadedClasses.get(className);
				}
				String parentName = "java.lang.Object";
				if (service.superClassName != null) {
					// A webml. superclass also gets the counter suffix, so that webml.Base with
					// count 2 becomes webml.Base2.
					if (service.appendIndex
							&& service.superClassName.startsWith("webml.")) {
						parentName = new StringBuffer(String.valueOf(service.superClassName))
								.append(count).toString();
					} else {
						parentName = service.superClassName;
					}
				}
				ClassGen cg = new ClassGen(className, parentName, "<generated>",
						Constants.ACC_PUBLIC | Constants.ACC_SUPER, service.interfaces);
				ConstantPoolGen cpg = cg.getConstantPool();
				cg.addEmptyConstructor(Constants.ACC_PUBLIC);
				// properties and types are parallel arrays, so types must be at least as long as
				// properties.
				for (int i = 0; i < service.properties.length; i++) {
					Type type = Type.getType(service.types[i]);
					addProperty(service.properties[i], type, cg, cpg);
					addMethods(service.properties[i], type, className, cg, cpg);
				}
				byte[] bytes = cg.getJavaClass().getBytes();
				Class c = defineClass(className, bytes, 0, bytes.length);
				loadedClasses.put(className, c);
				return c;
			}
			throw new ClassNotFoundException(className);
		}

		protected void addProperty(String name, Type type, ClassGen cg,
				ConstantPoolGen cpg) {
			// Each property is stored in a private field named with a leading underscore, e.g.
			// name becomes _name.
			FieldGen fg = new FieldGen(Constants.ACC_PRIVATE, type, new StringBuffer(
					String.valueOf('_')).append(name).toString(), cpg);
			cg.addField(fg.getField());
		}

		protected void addMethods(String fieldName, Type type,
				String className, ClassGen cg, ConstantPoolGen cpg) {
			InstructionList il = new InstructionList();
			// The setter setName(value) loads this and argument slot 1, stores the argument into
			// the field and returns void.
			MethodGen mg = new MethodGen(Constants.ACC_PUBLIC, Type.VOID,
					new Type[] { type }, new String[] { new StringBuffer(
							String.valueOf('_')).append(fieldName).toString() },
					new StringBuffer("set").append(
							StringUtils.capitalize(fieldName)).toString(),
					className, il, cpg);

			InstructionFactory factory = new InstructionFactory(cg);
			il.append(InstructionConstants.ALOAD_0);
			il.append(InstructionFactory.createLoad(type, 1));
			il.append(factory.createPutField(className, new StringBuffer(
					String.valueOf('_')).append(fieldName).toString(), type));
			il.append(InstructionFactory.createReturn(Type.VOID));
			mg.setMaxStack();
			cg.addMethod(mg.getMethod());
			// getMethod has already captured the setter's instructions, so the list is emptied and
			// reused for the getter.
			il.dispose();
			// The getter getName() loads this, reads the field and returns it with the return
			// instruction that matches the type.
			mg = new MethodGen(Constants.ACC_PUBLIC, type, new Type[] {},
					new String[] {}, new StringBuffer("get").append(
							StringUtils.capitalize(fieldName)).toString(),
					className, il, cpg);
			factory = new InstructionFactory(cg);
			il.append(InstructionConstants.ALOAD_0); 
			il.append(factory.createGetField(className, new StringBuffer(
					String.valueOf('_')).append(fieldName).toString(), type)); 
			il.append(InstructionFactory.createReturn(type)); 
			mg.setMaxStack(); 
			cg.addMethod(mg.getMethod()); 
			il.dispose();
		} 
	} 
}
