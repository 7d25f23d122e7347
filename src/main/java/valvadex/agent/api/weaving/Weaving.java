package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a copy of an application class whose fields and methods the agent adds to the real class
 * of the same name when it loads.
 */
@Target(ElementType.TYPE)
public @interface Weaving {
}
