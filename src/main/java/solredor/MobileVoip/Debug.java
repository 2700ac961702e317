/*
 * Holds a fixed false DEBUG flag and Trace methods with empty bodies, so every trace call is
 * discarded.
 */
package solredor.MobileVoip;

public class Debug
{
	final public static boolean DEBUG = false;

	final public static void Trace(String format)
	{
		Trace(null, format);
	}

	final public static void Trace(Object THIS, String format, Object... args)
	{
	}
}
