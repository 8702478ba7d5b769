/*
 * Calls a method by name through reflection, searching the target's class and then its
 * superclasses for a declared method with exactly matching parameter types. This also reaches
 * private methods, since setAccessible(true) is applied before invoking. An exception thrown by
 * the called method is rethrown wrapped in a RuntimeException. Any other reflection failure is
 * printed and the call returns null.
 */
package app.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class ReflectionUtils {

	public static Object invokeMethod(Object target, String methodName) {
		// The null is taken as argTypes, with args an empty array, so a no-argument method is
		// looked up.
		return invokeMethod(target, target.getClass(), methodName, null);
	}

	public static Object invokeMethod(Object target, String methodName, Class<?> argTypes[], Object... args) {
		return invokeMethod(target, target.getClass(), methodName, argTypes, args);
	}

	public static Object invokeMethod(Object target, Class<?> targetClass, String methodName, Class<?> argTypes[], Object... args) {
		if(target == null && targetClass == null) {
			throw new IllegalArgumentException("Target and targetClass is null");
		}
		if(methodName == null) {
			throw new IllegalArgumentException("MethodName is null");
		}
		if(targetClass == null) {
			targetClass = target.getClass();
		}
		// When the types are omitted, they are taken from each argument's runtime class. Every
		// argument must then be non-null, and a method declaring a primitive, interface or
		// supertype parameter will not match unless argTypes is given.
		if(args != null && argTypes == null) {
			argTypes = new Class<?>[args.length];
			for(int i = 0; i < args.length; i++) {
				argTypes[i] = args[i].getClass();
			}
		} else if(!argsMatch(argTypes, args)) {
			throw new IllegalArgumentException("ArgTypes and args length do not match");
		}
		try {
			Method method = findMethod(targetClass, methodName, argTypes);

			// Needed so that private or otherwise inaccessible declared methods can be invoked.
			method.setAccessible(true);

			return method.invoke(target, args);
		} catch(InvocationTargetException e) {
			// Rethrow with the original cause unwrapped
			throw new RuntimeException("Exception was thrown when invoking method: " + methodName, e.getCause());
		} catch(Exception e) {
			// Lookup and access failures end up here, and the method falls through to return null.
			// A void method also returns null, so null alone does not show failure.
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Null args match only null argTypes. Otherwise both must be non-null and of equal length.
	 */
	private static boolean argsMatch(Class<?> argTypes[], Object args[]) {
		if(args == null) {
			return argTypes == null;
		}
		return argTypes != null && argTypes.length == args.length;
	}

	/**
	 * Only the superclass chain is walked, not interfaces. The first exact name-and-parameter
	 * match, starting from the most derived class, wins.
	 */
	private static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
		do {
			for(Method method : clazz.getDeclaredMethods()) {
				if(name.equals(method.getName()) && Arrays.equals(method.getParameterTypes(), parameterTypes)) {
					return method;
				}
			}
		} while((clazz = clazz.getSuperclass()) != null);

		throw new NoSuchMethodException(name + " " + Arrays.toString(parameterTypes));
	}
}
