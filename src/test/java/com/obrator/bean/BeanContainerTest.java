/*
 * Tests the bean container. One container, started once for the class, scans the annotated nested
 * types and is checked for constructor, field and method wiring, for the choice of a preferred
 * implementation and for configuration loading. Plain nested classes are built through
 * getOrCreateInstance or addComponent to check the errors for cycles, missing dependencies and
 * ambiguous matches. Car's calls list records the order in which Workshop's methods ran on it.
 */
package com.obrator.bean;

import com.obrator.bean.annotation.BeanComponent;
import com.obrator.bean.annotation.BeanConfiguration;
import com.obrator.bean.annotation.BeanDelayedField;
import com.obrator.bean.annotation.BeanDelayedMethod;
import com.obrator.bean.annotation.BeanField;
import com.obrator.bean.annotation.BeanMethod;
import com.obrator.bean.annotation.helper.BeanPreferred;
import com.obrator.bean.exception.BeanException;
import com.obrator.support.config.ConfigJsonReader;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class BeanContainerTest {

    // Scanned application beans: every container started in the tests builds these.

    @BeanComponent
    public static class Engine {
    }

    public interface Greeter {
    }

    @BeanComponent
    public static class PlainGreeter implements Greeter {
    }

    @BeanComponent
    @BeanPreferred
    public static class FancyGreeter implements Greeter {
    }

    public static class Paint {
        final String colour;

        Paint(String colour) {
            this.colour = colour;
        }
    }

    @BeanComponent
    public static class Car {
        final Engine engine;
        final Greeter greeter;
        final List<String> calls = new ArrayList<>();

        /**
         * Must be filled before prepare runs, since prepare reads car.paint.colour and the
         * expected entry is "void red".
         */
        @BeanField
        Paint paint;

        /**
         * A delayed field; the test checks that it holds the same instance as the container's
         * Workshop.
         */
        @BeanDelayedField
        Workshop workshop;

        public Car(Engine engine, Greeter greeter) {
            this.engine = engine;
            this.greeter = greeter;
        }
    }

    @BeanComponent
    public static class Workshop {
        @BeanMethod
        public Paint paint() {
            return new Paint("red");
        }

        /**
         * The expected calls list ["void red", "delayed"] shows that this void method runs after
         * paint is injected and before the delayed method.
         */
        @BeanMethod
        public void prepare(Car car) {
            car.calls.add("void " + car.paint.colour);
        }

        @BeanDelayedMethod
        public void deliver(Car car) {
            car.calls.add("delayed");
        }
    }

    /**
     * Loaded from a properties resource into the private fields; the test expects name "props" and
     * size 3.
     */
    @BeanConfiguration("config/test-settings.properties")
    public static class PropertiesSettings {
        private String name;
        private int size;

        public String getName() {
            return name;
        }

        public int getSize() {
            return size;
        }
    }

    /**
     * Reuses the inherited fields but reads them with the JSON reader, so the test expects "json"
     * and 4.
     */
    @BeanConfiguration(value = "config/test-settings.json", reader = ConfigJsonReader.class)
    public static class JsonSettings extends PropertiesSettings {
    }

    // Not scanned: built through the container's own calls.

    public static class CycleA {
        /**
         * CycleA and CycleB each need the other in their constructor, so neither can be finished
         * and the container reports a recursive loop.
         */
        public CycleA(CycleB b) {
        }
    }

    public static class CycleB {
        public CycleB(CycleA a) {
        }
    }

    public interface Missing {
    }

    public static class NeedsMissing {
        /**
         * No bean implements Missing, so the error names parameter 0 and the Missing type.
         */
        public NeedsMissing(Missing missing) {
        }
    }

    public interface Shape {
    }

    public static class Square implements Shape {
    }

    public static class Circle implements Shape {
    }

    @BeanPreferred
    public static class PreferredCircle extends Circle {
    }

    @BeanPreferred
    public static class PreferredSquare extends Square {
    }

    private static BeanContainer container;

    @BeforeAll
    static void start() {
        container = new BeanContainer();
        container.start();
    }

    @Test
    void startWiresScannedComponents() {
        Car car = container.getComponent(Car.class);
        assertSame(container.getComponent(Engine.class), car.engine);
        assertSame(container.getComponent(Workshop.class), car.workshop);
        assertSame(container.getComponent(Paint.class), car.paint);
        assertEquals("red", car.paint.colour);
        assertEquals(List.of("void red", "delayed"), car.calls);
        assertSame(container, container.getComponent(BeanContainer.class));
    }

    @Test
    void preferredImplementationIsChosen() {
        assertTrue(container.getComponent(Car.class).greeter instanceof FancyGreeter);
        assertTrue(container.getComponent(Greeter.class) instanceof FancyGreeter);
    }

    @Test
    void configurationsLoadThroughTheirReaders() {
        PropertiesSettings properties = container.getComponent(PropertiesSettings.class);
        assertEquals("props", properties.getName());
        assertEquals(3, properties.getSize());

        JsonSettings json = container.getComponent(JsonSettings.class);
        assertEquals("json", json.getName());
        assertEquals(4, json.getSize());
    }

    /**
     * Follows getCause to the innermost throwable, because the asserted text may sit on a cause
     * wrapped by the outer BeanException.
     */
    private static String rootMessage(Throwable error) {
        while (error.getCause() != null) {
            error = error.getCause();
        }
        return error.getMessage();
    }

    @Test
    void creationCycleAndMissingBeanAreRefused() {
        BeanException cycle = assertThrows(BeanException.class, () -> container.getOrCreateInstance(CycleA.class));
        assertTrue(rootMessage(cycle).contains("recursive loop"), rootMessage(cycle));

        BeanException missing = assertThrows(BeanException.class, () -> container.getOrCreateInstance(NeedsMissing.class));
        assertTrue(rootMessage(missing).contains("Parameter 0 of"), rootMessage(missing));
        assertTrue(rootMessage(missing).contains(Missing.class.getName()), rootMessage(missing));
    }

    @Test
    void severalMatchesNeedExactlyOnePreferred() {
        // A separate, unstarted container holding only the shapes added here, so the shared one is
        // not changed.
        BeanContainer shapes = new BeanContainer();
        shapes.addComponent(Square.class, new Square());
        shapes.addComponent(Circle.class, new Circle());
        // Square and Circle both match Shape and neither is preferred, so the lookup throws.
        BeanException none = assertThrows(BeanException.class, () -> shapes.getComponent(Shape.class));
        assertTrue(none.getMessage().contains("isn't preferred"), none.getMessage());

        PreferredCircle preferred = new PreferredCircle();
        shapes.addComponent(PreferredCircle.class, preferred);
        // Three matches with exactly one preferred: the preferred one is returned.
        assertSame(preferred, shapes.getComponent(Shape.class));

        shapes.addComponent(PreferredSquare.class, new PreferredSquare());
        // A second preferred match makes Shape ambiguous again.
        BeanException two = assertThrows(BeanException.class, () -> shapes.getComponent(Shape.class));
        assertTrue(two.getMessage().contains("is preferred"), two.getMessage());
    }
}
