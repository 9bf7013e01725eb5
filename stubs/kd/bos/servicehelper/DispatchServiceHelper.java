/* Stand-in of the host platform's API: calls a method of the replacement service kd.<app>.<cloud>.<service>. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String app, String cloud, String service, String method, Object... args) {
        try {
            Class<?> type = Class.forName("kd." + app + "." + cloud + "." + service);
            for (Method candidate : type.getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    return candidate.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new KDBizException("No method " + method + " in " + service);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new KDBizException(e.getCause().getMessage());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("No service " + service + ": " + e);
        }
    }
}
