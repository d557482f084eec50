/*
 * Holds one static, parameterless initDrawer method whose body is empty.
 */
package io.edo.ui.support;

public class DrawerUtils {

	public static void initDrawer()
	{
	}

}
