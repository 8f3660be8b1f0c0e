/*
 * Fills bean properties from element text. getPropertyType finds the type a property expects,
 * convert turns trimmed text into that type, and setProperty calls the setter. All three resolve
 * the property through the same Introspector lookup in getDescriptor.
 */
package fr.lorlerex.seadatanet.edmo.utils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;

/**
 * Bean helpers for filling the EDMO model from XML element texts.
 */
public class TypeUtil {

	private TypeUtil() {
	}

	/**
	 * Converts an element text to the given property type. The text is trimmed; null or blank text
	 * gives null.
	 * @throws IllegalArgumentException if the text is not a value of the type or the type is not supported
	 */
	public static Object convert(String text, Class<?> type) {
		// This is checked before trimming, so whitespace-only text becomes null, not an empty
		// String.
		if (StringUtil.isBlank(text)) {
			return null;
		}
		String value = text.trim();
		if (type == String.class) {
			return value;
		} else if (type == Integer.class || type == int.class) {
			// Integer.valueOf and Double.valueOf throw NumberFormatException, which is an
			// IllegalArgumentException, on text such as "12a". Double also accepts forms like
			// "1e3" that Integer rejects.
			return Integer.valueOf(value);
		} else if (type == Double.class || type == double.class) {
			return Double.valueOf(value);
		}
		throw new IllegalArgumentException("unsupported property type " + type.getName());
	}

	/**
	 * Type of the named property of a bean class. The name may start with a lower-case letter where
	 * the Introspector keeps an upper-case one ("nCode" for getNCode).
	 * @throws IntrospectionException 
	 * @throws IllegalArgumentException if the class has no such property
	 */
	public static Class<?> getPropertyType(Class<?> beanClass, String property) throws IntrospectionException {
		return getDescriptor(beanClass, property).getPropertyType();
	}

	/**
	 * Sets the named property of a bean through its setter.
	 * @throws IllegalArgumentException if the bean has no such property
	 */
	public static void setProperty(Object bean, String property, Object value)
			throws IntrospectionException, IllegalAccessException, InvocationTargetException {
		getDescriptor(bean.getClass(), property).getWriteMethod().invoke(bean, value);
	}

	private static PropertyDescriptor getDescriptor(Class<?> beanClass, String property) throws IntrospectionException {
		// the name the Introspector derives from the accessor names: "nCode" -> getNCode -> "NCode"
		String name = Introspector.decapitalize(Character.toUpperCase(property.charAt(0)) + property.substring(1));
		for (PropertyDescriptor descriptor : Introspector.getBeanInfo(beanClass).getPropertyDescriptors()) {
			if (descriptor.getName().equals(name)) {
				return descriptor;
			}
		}
		throw new IllegalArgumentException("no property '" + property + "' in " + beanClass.getName());
	}
}
