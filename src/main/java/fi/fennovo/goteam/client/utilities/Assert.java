/*
 * Both overloads take a condition and an optional message and return without acting on either.
 */
package fi.fennovo.goteam.client.utilities;

public abstract class Assert {

	public static void Assert(boolean test)
	{
	}

	public static void Assert(boolean test, String message ) {
	}
}
