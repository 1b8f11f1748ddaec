/*
 * Tests ReflectionBean copying between beans whose properties differ in type. From has only
 * getters; To has only setters and a private constructor. The assertions expect properties with
 * matching names and compatible types to be copied, an int getter to feed an Integer setter, and a
 * String value to be skipped for an int setter. Names passed as extra arguments exclude those
 * properties, in the object, class and collection forms alike.
 */
package shz.spring;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReflectionBeanTest {

    public static class From {
        String name = "ann";
        int age = 7;
        String code = "x";

        public String getName() {
            return name;
        }

        public int getAge() {
            return age;
        }

        public String getCode() {
            return code;
        }
    }

    public static class To {
        String name = "old";
        Integer age;
        int code = -1;

        /**
         * Private, so the Class-based copies must construct To reflectively.
         */
        private To() {
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setAge(Integer age) {
            this.age = age;
        }

        public void setCode(int code) {
            this.code = code;
        }
    }

    @Test
    void copyOntoObjectAndNewInstance() {
        To to = new To();
        assertSame(to, ReflectionBean.copy(new From(), to));
        assertEquals("ann", to.name);
        // The int age arrives boxed and fits the Integer setter.
        assertEquals(7, to.age);
        // code is the String "x", so the int setter is never called and -1 remains.
        assertEquals(-1, to.code);

        to = ReflectionBean.copy(new From(), new To(), "name");
        assertEquals("old", to.name);
        assertEquals(7, to.age);

        to = ReflectionBean.copy(new From(), To.class);
        assertEquals("ann", to.name);
        to = ReflectionBean.copy(new From(), To.class, "age");
        assertEquals("ann", to.name);
        // With age excluded, the new instance keeps its default null.
        assertNull(to.age);
    }

    @Test
    void copiesOfCollection() {
        From second = new From();
        second.name = "bob";
        // One To is produced for each source, in list order.
        List<To> all = ReflectionBean.copies(Arrays.asList(new From(), second), To.class);
        assertEquals("ann", all.get(0).name);
        assertEquals("bob", all.get(1).name);
        all = ReflectionBean.copies(Arrays.asList(new From(), second), To.class, "name");
        assertEquals(2, all.size());
        assertEquals("old", all.get(1).name);
        assertEquals(7, all.get(1).age);
    }
}
