/* Stand-in for the webhandle framework. */
package com.emergentideas.webhandle.assumptions.oak;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/** Moves request values into objects. */
public class ParmManipulator {

	protected HttpServletRequest request;

	public ParmManipulator(HttpServletRequest request) {
		this.request = request;
	}

	/** Calls each setter of the target that a request value names, but those of the except names. */
	public void injectExcept(Object target, String[] except) {
		for(Method m : target.getClass().getMethods()) {
			if(!m.getName().startsWith("set") || m.getParameterCount() != 1 || m.getName().length() < 4) {
				continue;
			}
			String name = Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4);
			String value = request.getParameter(name);
			if(value != null && !Arrays.asList(except).contains(name)) {
				try {
					m.invoke(target, convert(value, m.getParameterTypes()[0]));
				}
				catch(ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/** A request value as the type asked for: absent is null, or false for a boolean. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object convert(String value, Class<?> type) {
		if(type == boolean.class) {
			return "true".equals(value) || "on".equals(value);
		}
		if(value == null || value.isEmpty()) {
			return null;
		}
		if(type == Integer.class || type == int.class) {
			return Integer.valueOf(value.trim());
		}
		if(type == Date.class) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd").parse(value);
			}
			catch(ParseException e) {
				throw new IllegalArgumentException(e);
			}
		}
		if(type.isEnum()) {
			return Enum.valueOf((Class)type, value);
		}
		return value;
	}
}
