package com.garlevel.excomp;

import java.util.Vector;

/**
 * The components ComponentIntegration.parseDocument read, in the order of the file.
 */
public class ComponentHolder
{
	public Vector vComponents = new Vector();

	public void addComponent(Component component)
	{
		vComponents.addElement(component);
	}
}
