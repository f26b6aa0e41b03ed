// Stand-in for Minecraft's GameTest annotation: marks a static method as a game test and names its structure, batch and time limit.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    /** The ticks the test may take before it counts as failed. */
    int m_177042_() default 100;

    /** The batch the test runs in, with the others of that batch. */
    String m_177043_() default "defaultBatch";

    /** The structure template the test is built in. */
    String m_177046_() default "";
}
