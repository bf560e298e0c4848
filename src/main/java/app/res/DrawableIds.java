/*
 * Exposes one drawable resource id, set once in a static initializer.
 */
package app.res;

public final class DrawableIds
{
	public static final int abc_vector_test;

	static
	{
		abc_vector_test = 2131230804;
	}
}
