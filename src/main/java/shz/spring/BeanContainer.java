/*
 * Keeps the Spring application context in static state and offers static lookups on it. Spring
 * sets that state by running this class as a context initializer. Name and type lookups return
 * null instead of throwing, and the supplier variants create a missing bean and register it as a
 * singleton. Bean definitions can also be registered for scanned classes: a factory class becomes
 * the real bean class, and a caller function supplies the constructor arguments. Every static
 * accessor needs initialize to have run first, because the context and the lazily cached bean
 * factory both come from it.
 */
package shz.spring;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.env.Environment;

import shz.AccessibleHelp;
import shz.Validator;

/**
 * Bean容器辅助类
 */
public final class BeanContainer
        implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    /**
     * Set only by the first initialize call, so a later call with another context leaves it
     * unchanged.
     */
    private static ApplicationContext context;
    private static DefaultListableBeanFactory beanFactory;

    public void initialize(ConfigurableApplicationContext configurableApplicationContext) {
        if (context == null) {
            context = configurableApplicationContext;
            Environment environment = context.getEnvironment();
            // A log.path from the Spring environment is copied into the JVM system properties only
            // when no non-blank system value exists yet, so a value already given to the JVM wins.
            String logPath = environment.getProperty("log.path");
            if (Validator.nonBlank(logPath)) {
                Properties properties = System.getProperties();
                if (Validator.isBlank(properties.getProperty("log.path")))
                    properties.setProperty("log.path", logPath);
            }
        }
    }

    public static ApplicationContext getContext() {
        return context;
    }

    public static DefaultListableBeanFactory getBeanFactory() {
        // Cached on first use, and the cast assumes the context's autowire-capable factory is a
        // DefaultListableBeanFactory.
        if (beanFactory == null)
            beanFactory = (DefaultListableBeanFactory) context.getAutowireCapableBeanFactory();
        return beanFactory;
    }

    public static <T> T get(String name) {
        try {
            // Any failure, including an unknown name or a context that is still null, yields null
            // rather than an exception.
            return (T) context.getBean(name);
        } catch (Throwable t) {
            return null;
        }
    }

    public static <T> T get(String name, Supplier<T> supplier) {
        T bean = get(name);
        if (bean != null) return bean;
        if (supplier == null) return null;
        bean = supplier.get();
        // The new bean is registered under the same name so the next lookup finds it. A failed
        // registration is ignored and the bean is still returned.
        if (bean != null) try {
            getBeanFactory().registerSingleton(name, bean);
        } catch (Throwable ignore) {
        }
        return bean;
    }

    public static <T> T get(Class<? extends T> cls) {
        try {
            return context.getBean(cls);
        } catch (Throwable t) {
            return null;
        }
    }

    public static <T> T get(Class<? extends T> cls, Supplier<T> supplier) {
        T bean = get(cls);
        if (bean != null) return bean;
        if (supplier == null) return null;
        bean = supplier.get();
        if (bean != null) try {
            // Registered under the name AccessibleHelp.identify gives for the class, because the
            // caller passes no name.
            getBeanFactory().registerSingleton(AccessibleHelp.identify(cls), bean);
        } catch (Throwable ignore) {
        }
        return bean;
    }

    public static <T> T get(String name, String className) {
        T bean = get(name);
        if (bean != null) return bean;
        // When nothing is registered under name, the class is loaded and an instance is created
        // through the class-based lookup. That bean is therefore registered under the
        // class-derived name, not under name.
        Class<T> cls = AccessibleHelp.forName(className, true);
        if (cls == null) return null;
        else return get(cls, () -> AccessibleHelp.newObject(cls));
    }

    /**
     * 按代理对象获取对应的Class类型
     */
    public static <T> Class<T> getBeanClass(Object bean) {
        Objects.requireNonNull(bean);
        // For an AOP proxy the target class is returned instead of the proxy class. A null bean
        // throws NullPointerException.
        return (Class<T>) (AopUtils.isAopProxy(bean) ? AopUtils.getTargetClass(bean) : bean.getClass());
    }

    private final static DefaultParameterNameDiscoverer PND = new DefaultParameterNameDiscoverer();

    /**
     * 获取方法参数名称
     */
    public static String[] getParameterNames(Method method) {
        // One discoverer instance is shared by all callers.
        return PND.getParameterNames(method);
    }

    public static void registerBeanDefinition(Class<?> cls, Class<?> fbCls, Object... args) {
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(cls);
        AbstractBeanDefinition definition = builder.getRawBeanDefinition();
        ConstructorArgumentValues argumentValues = definition.getConstructorArgumentValues();
        // Arguments bind to constructor parameters by position, so args[0] goes to index 0,
        // args[1] to index 1, and so on.
        for (int i = 0; i < args.length; i++)
            argumentValues.addIndexedArgumentValue(i, args[i]);
        // After the definition is built from cls, its bean class is swapped for fbCls, so fbCls is
        // what the container instantiates. The definition is still registered under cls's simple
        // name, with autowiring by type.
        definition.setBeanClass(fbCls);
        definition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE);
        getBeanFactory().registerBeanDefinition(cls.getSimpleName(), definition);
    }

    public static <A extends Annotation> void registerBeanDefinitionAnnotatedWith(Class<A> aCls, Class<?> fbCls, Function<Class<?>, Object[]> func) {
        // Scans for classes carrying aCls and skips any whose simple name already has a definition
        // in the context, so existing registrations are kept. The rest are registered with the
        // arguments func returns for each class.
        AccessibleHelp.getClasses(c -> c.isAnnotationPresent(aCls))
                .stream()
                .filter(c -> !context.containsBeanDefinition(c.getSimpleName()))
                .forEach(c -> registerBeanDefinition(c, fbCls, func.apply(c)));
    }

    public static void registerBeanDefinitionChildes(Class<?> cls, Class<?> fbCls, Function<Class<?>, Object[]> func) {
        // Same scan-and-register as the annotation variant, but it matches every scanned class
        // assignable to cls.
        AccessibleHelp.getClasses(cls::isAssignableFrom)
                .stream()
                .filter(c -> !context.containsBeanDefinition(c.getSimpleName()))
                .forEach(c -> registerBeanDefinition(c, fbCls, func.apply(c)));
    }
}
