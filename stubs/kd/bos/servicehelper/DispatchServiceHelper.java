// Stand-in for the host platform's kd.bos.servicehelper.DispatchServiceHelper: calls a sibling app's service by name; the services are the stand-ins in kd.scm.mal.service.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    /** "app.ServiceName" -> the class that serves it. */
    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        // Only these two services can be called here; any other name throws, while the platform
        // dispatches to any service an app registers.
        SERVICES.put("mal.MallGoodsService", "kd.scm.mal.service.MallGoodsService");
        SERVICES.put("mal.MalShopCartMService", "kd.scm.mal.service.MalShopCartMService");
    }

    /**
     * Calls methodName of service serviceName of app appId (cloud cloudId) with the arguments: the public
     * method of that name whose parameters take the arguments, on a new instance of the service class.
     * An unknown service or method throws; an exception of the method is passed on.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String className = SERVICES.get(appId + "." + serviceName);
        if (className == null) {
            throw new KDBizException(String.format("service %s of app %s/%s is not available", serviceName, cloudId, appId));
        }
        Object[] params = args == null ? new Object[0] : args;
        try {
            Class<?> serviceClass = Class.forName(className);
            for (Method method : serviceClass.getMethods()) {
                if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), params)) {
                    return method.invoke(serviceClass.getDeclaredConstructor().newInstance(), params);
                }
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new KDBizException(String.format("service %s has no method %s for %d argument(s)", serviceName, methodName, params.length));
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
