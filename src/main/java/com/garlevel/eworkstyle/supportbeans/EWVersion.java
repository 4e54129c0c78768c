/*
 * Holds one public integer constant, VERSION, fixed at 6.
 */
package com.garlevel.eworkstyle.supportbeans;

public class EWVersion
{
	public static final int VERSION = 6; 
}
