/*
 * Tests BeanContainer against one non-web Spring context, started once before all tests and closed
 * after them. The tests check that the container is bound to the running context. They check that
 * lookups by name or type return null when nothing matches, and that supplier lookups register a
 * bean once and return it afterwards. They also check that proxies resolve to their target class,
 * that parameter names are read, and that bean definitions can be registered for one class, for
 * annotated classes and for subtypes found on the class path.
 */
package shz.spring;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class BeanContainerTest {
    /**
     * Set by start, shared by every test, and closed by stop.
     */
    static ConfigurableApplicationContext running;

    @Configuration
    static class Config {
        @Bean
        Foo foo() {
            return new Foo();
        }
    }

    static class Foo {
        /**
         * The parameter names of this method are what getParameterNames is expected to return.
         */
        void sample(String first, int second) {
        }
    }

    /**
     * Config defines no bean of this type.
     */
    static class Bar {
    }

    /**
     * RUNTIME retention makes the annotation visible when classes are scanned at run time.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Marker {
    }

    @Marker
    static class Marked {
    }

    interface Part {
    }

    static class PartA implements Part {
    }

    /**
     * FactoryBean whose product shows which class and label a registered definition was built
     * with: (Bar.class, "one") produces "one Bar".
     */
    static class Made implements FactoryBean<String> {
        final String made;

        Made(Class<?> cls, String label) {
            made = label + " " + cls.getSimpleName();
        }

        public String getObject() {
            return made;
        }

        public Class<?> getObjectType() {
            return String.class;
        }
    }

    @BeforeAll
    static void start() {
        // Cleared first, so the later assertion passes only if starting the context sets log.path
        // from the given property.
        System.clearProperty("log.path");
        running = new SpringApplicationBuilder(Config.class).web(WebApplicationType.NONE)
                .properties("log.path=/tmp/shz-logs").run();
    }

    @AfterAll
    static void stop() {
        running.close();
    }

    @Test
    void registeredBySpringFactories() {
        // The container must already hold the running context, even though Config registers
        // nothing for it.
        assertSame(running, BeanContainer.getContext());
        assertEquals("/tmp/shz-logs", System.getProperty("log.path"));
    }

    @Test
    void getByNameAndType() {
        Foo foo = BeanContainer.get("foo");
        assertNotNull(foo);
        assertSame(foo, BeanContainer.get(Foo.class));
        // An unknown name or an unregistered type yields null rather than an exception.
        assertNull(BeanContainer.get("absent"));
        assertNull(BeanContainer.get(Bar.class));
    }

    @Test
    void getWithSupplierRegistersOnce() {
        // The first call creates an object through the supplier and registers it under "made"; the
        // second call must return that same object.
        Object made = BeanContainer.get("made", Object::new);
        assertSame(made, BeanContainer.get("made", Object::new));
        Bar bar = BeanContainer.get(Bar.class, Bar::new);
        assertSame(bar, BeanContainer.get(Bar.class, Bar::new));
        assertSame(bar, BeanContainer.get(Bar.class));
        // Lookup by class name creates a PartA and registers it, so a later lookup by its type
        // returns the same instance.
        Part part = BeanContainer.get("part", PartA.class.getName());
        assertTrue(part instanceof PartA);
        assertSame(part, BeanContainer.get(PartA.class));
    }

    @Test
    void beanClassAndParameterNames() throws NoSuchMethodException {
        // setProxyTargetClass forces a subclass proxy, so the proxy's class differs from Foo, and
        // getBeanClass has to see through it to Foo.
        ProxyFactory factory = new ProxyFactory(new Foo());
        factory.setProxyTargetClass(true);
        Object proxy = factory.getProxy();
        assertNotSame(Foo.class, proxy.getClass());
        assertSame(Foo.class, BeanContainer.getBeanClass(proxy));
        assertArrayEquals(new String[]{"first", "second"},
                BeanContainer.getParameterNames(Foo.class.getDeclaredMethod("sample", String.class, int.class)));
    }

    @Test
    void registerBeanDefinitions() throws Exception {
        // The arguments after Made go to Made's constructor, and the bean is named after the
        // simple class name, "Bar".
        BeanContainer.registerBeanDefinition(Bar.class, Made.class, Bar.class, "one");
        assertEquals("one Bar", BeanContainer.get("Bar"));
        // A jar in the working directory whose manifest Class-Path names a jar that does not
        // exist. Appending it to java.class.path makes the scans below meet a relative jar root
        // and an absent manifest entry.
        File jar = new File("shz-relative.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, "absent.jar");
        // Closing at once leaves a jar that holds only the manifest.
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        String classPath = System.getProperty("java.class.path");
        System.setProperty("java.class.path", classPath + File.pathSeparator + jar.getName());
        try {
            // The function maps each class found to Made's constructor arguments, here the class
            // and "marked".
            BeanContainer.registerBeanDefinitionAnnotatedWith(Marker.class, Made.class, c -> new Object[]{c, "marked"});
            assertEquals("marked Marked", BeanContainer.get("Marked"));
            BeanContainer.registerBeanDefinitionChildes(Part.class, Made.class, c -> new Object[]{c, "child"});
            assertEquals("child PartA", BeanContainer.get("PartA"));
        } finally {
            // Restoring the class path and deleting the jar in finally keeps the change from
            // leaking into other tests or later runs.
            System.setProperty("java.class.path", classPath);
            jar.delete();
        }
    }
}
