/*
 * Reflection helpers that load classes through the thread's context class loader, create instances
 * through no-arg constructors even when they are not public, and scan the class path. getClasses
 * collects root directories and jars from java.class.path, following each jar manifest's
 * Class-Path entries recursively. It then lists every entry name under each root, turns each name
 * ending in .class into a binary class name, and loads that class without initializing it. Classes
 * the predicate accepts are kept. Failures are skipped rather than thrown: an unreadable jar, a
 * class that fails to load or link, or a predicate that hits a LinkageError.
 */
package shz;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class AccessibleHelp {

    /**
     * 标识类的名称
     */
    public static String identify(Class<?> cls) {
        return cls.getName();
    }

    public static <T> Class<T> forName(String className, boolean initialize) {
        // Callers must check for null, because a class that is absent or fails to link yields null
        // instead of an exception. The cast to Class<T> is unchecked.
        try {
            return (Class<T>) Class.forName(className, initialize, classLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /**
     * 通过无参构造器（可以不是public的）创建实例
     */
    public static <T> T newObject(Class<T> cls) {
        try {
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException ex) {
            // Every reflective failure surfaces unchecked as PRException: no no-arg constructor,
            // an abstract class, or a constructor that throws.
            throw PRException.of(ex);
        }
    }

    /**
     * 类路径（目录及jar包，包括jar包清单中的Class-Path）上predicate接受的类，加载时不初始化，加载失败的跳过
     */
    public static List<Class<?>> getClasses(Predicate<Class<?>> predicate) {
        // LinkedHashSet keeps class-path order and drops repeated roots. Because addRoot stops
        // when add fails, a manifest Class-Path cycle ends instead of recursing forever.
        Set<File> roots = new LinkedHashSet<>();
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator))
            addRoot(roots, new File(path));
        List<Class<?>> classes = new ArrayList<>();
        for (File root : roots) {
            List<String> names = new ArrayList<>();
            // Directory entries are named relative to the root with '/' separators, so they have
            // the same form as jar entry names.
            if (root.isDirectory()) addNames(names, root, "");
            else try (JarFile jar = new JarFile(root)) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); )
                    names.add(entries.nextElement().getName());
            } catch (IOException ignore) {
            }
            for (String name : names) {
                if (!name.endsWith(".class")) continue;
                // Example: "shz/Help.class" loses its 6-character ".class" suffix to become
                // "shz/Help", then "shz.Help". Nested classes such as "A$B.class" keep the '$'.
                Class<?> cls = forName(name.substring(0, name.length() - 6).replace('/', '.'), false);
                // Testing the class can trigger further linking, so LinkageError is caught for
                // each class and that class is skipped.
                try {
                    if (cls != null && predicate.test(cls)) classes.add(cls);
                } catch (LinkageError ignore) {
                }
            }
        }
        return classes;
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The context loader can be null, so the loader of this class is the fallback.
        return loader == null ? AccessibleHelp.class.getClassLoader() : loader;
    }

    private static void addRoot(Set<File> roots, File file) {
        // The file is recorded before the isFile check, so directories are kept as roots but never
        // opened as jars. Missing files and roots already seen end the call here.
        if (!file.exists() || !roots.add(file) || !file.isFile()) return;
        try (JarFile jar = new JarFile(file)) {
            Manifest manifest = jar.getManifest();
            String classPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
            if (classPath != null) for (String entry : classPath.trim().split("\\s+"))
                addRoot(roots, new File(file.getAbsoluteFile().getParentFile().toURI().resolve(entry)));
        } catch (IOException | IllegalArgumentException ignore) {
        }
    }

    private static void addNames(List<String> names, File dir, String prefix) {
        // listFiles returns null for an unreadable directory, which then adds nothing.
        File[] files = dir.listFiles();
        if (files != null) for (File file : files) {
            if (file.isDirectory()) addNames(names, file, prefix + file.getName() + "/");
            else names.add(prefix + file.getName());
        }
    }
}
