/* Stand-in for the webhandle framework. */
package com.emergentideas.webhandle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The values a request or a template reads by name: those put, then the
 * properties of the objects added, then those of the parent location.
 */
public class Location {

	protected Map<String, Object> values = new HashMap<String, Object>();
	protected List<Object> added = new ArrayList<Object>();
	protected Location parent;

	public Location() {
	}

	public Location(Location parent) {
		this.parent = parent;
	}

	public Object get(String name) {
		if(values.containsKey(name)) {
			return values.get(name);
		}
		for(Object o : added) {
			if(getter(o, name) != null) {
				return property(o, name);
			}
		}
		return parent == null ? null : parent.get(name);
	}

	public void put(String name, Object value) {
		values.put(name, value);
	}

	public void add(Object o) {
		added.add(o);
	}

	/** The value of the named bean property or map entry, null when there is none. */
	public static Object property(Object o, String name) {
		if(o instanceof Map) {
			return ((Map<?, ?>)o).get(name);
		}
		Method m = getter(o, name);
		try {
			return m == null ? null : m.invoke(o);
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected static Method getter(Object o, String name) {
		String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for(Method m : o.getClass().getMethods()) {
			if(m.getParameterCount() == 0 && (m.getName().equals("get" + cap) || m.getName().equals("is" + cap))) {
				return m;
			}
		}
		return null;
	}
}
