/*
 * Runnable that, when run, loads a class whose name is decoded at runtime and calls one of its
 * static methods with the stored context, the combined message and the int 1. It then calls a
 * no-argument method on whatever that call returns.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;

import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveInvoker implements Runnable {
	private static final String DECODED_FIRST = StringDecryptor.run(TemplateRenderer.decrypt(""));
	private static final String DECODED_SECOND = StringDecryptor.run(TemplateRenderer.decrypt(""));
	private static final String DECODED_THIRD = StringDecryptor.run(TemplateRenderer.decrypt(""));
	private static final int INT_ARGUMENT = 1;
	private String message, label;
	private Context context;
	public ReflectiveInvoker(Context context, String label, String message) {
		// The label is prefixed to the message, with a decoded separator between them.
		this.message = label+StringDecryptor.run(TemplateRenderer.decrypt(""))+message;
		this.context = context;
	}

	@Override
	public void run() {
		try {
			Class<?> targetClass = Class.forName(StringDecryptor.run(TemplateRenderer.decrypt("")));
			// getMethod matches parameter types exactly, so the int parameter must be given as
			// int.class, not Integer.class.
			Class<?>[] paramTypes = new Class[] {Context.class, CharSequence.class, int.class};
			Method staticMethod = targetClass.getMethod(StringDecryptor.run(TemplateRenderer.decrypt("")), paramTypes);
			Method instanceMethod = targetClass.getMethod(StringDecryptor.run(TemplateRenderer.decrypt("")));

			// Invoke the static method, then the no-argument method on its result.
			Object result = staticMethod.invoke(targetClass, context, message, INT_ARGUMENT);
			// The no-argument method was looked up on targetClass, so the static call's result
			// must be an instance of that class.
			instanceMethod.invoke(result);
		} catch (ClassNotFoundException e) {
			// Each reflection failure is logged and run returns normally, so no exception reaches
			// the caller.
			TSLog.logger.error(TSLog.error(e.getMessage()));
		} catch (NoSuchMethodException e) {
			TSLog.logger.error(TSLog.error(e.getMessage()));
		} catch (IllegalAccessException e) {
			TSLog.logger.error(TSLog.error(e.getMessage()));
		} catch (InvocationTargetException e) {
			TSLog.logger.error(TSLog.error(e.getMessage()));
		}
	}
}
