// Stand-in of the host platform's micro-service lookup (kd.bos.mservice): finds this program's
// service class by its simple name among the classes under kd/laver that carry an annotation named
// MService, and invokes one of its methods with one argument.
package kd.bos.mservice;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;

public final class ServiceFactory {

    private static final Map<String, Class<?>> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    public static Object invoke(String serviceName, String methodName, Object arg) {
        Class<?> type = SERVICES.computeIfAbsent(serviceName, ServiceFactory::find);
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == 1) {
                Object value = m.getParameterTypes()[0] == String.class && !(arg instanceof String)
                        ? JSON.toJSONString(arg) : arg;
                try {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), value);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + serviceName + "." + methodName + "(arg)");
    }

    private static Class<?> find(String serviceName) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("kd/laver");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                Stream<String> names;
                if ("jar".equals(root.getProtocol())) {
                    names = ((JarURLConnection) root.openConnection()).getJarFile().stream().map(JarEntry::getName);
                } else {
                    Path dir = new File(URLDecoder.decode(root.getPath(), StandardCharsets.UTF_8)).toPath();
                    Path base = dir.getParent().getParent();
                    try (Stream<Path> files = Files.walk(dir)) {
                        names = files.map(p -> base.relativize(p).toString().replace(File.separatorChar, '/')).toList().stream();
                    }
                }
                for (String name : names.filter(n -> n.endsWith("/" + serviceName + ".class")).toList()) {
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), true, loader);
                    for (Annotation a : type.getAnnotations()) {
                        if (a.annotationType().getSimpleName().equals("MService")) {
                            return type;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot look up the service " + serviceName, e);
        }
        throw new IllegalArgumentException("no @MService class named " + serviceName);
    }
}
