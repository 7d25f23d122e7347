/*
 * Placeholder call target that Weaver replaces with a call of the renamed original method.
 */
package valvadex.agent.api.weaving;

/**
 * Placeholders for the original body of a woven method: the weaver replaces each call by a call
 * of the original method with the method's current arguments.
 */
public class OriginMethod {
    /**
     * Weaver matches calls by this class alone, not by the method name, and T lets the result fit
     * any type.
     */
    public static <T> T callRestClientException() {
        return null;
    }
}
