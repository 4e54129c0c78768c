/*
 * Option identifiers numbered 1 to 8 with no gaps, split over two declarations.
 */
package com.garlevel.eworkstyle.supportbeans;

public class EWGeneralConstants
{
	// all options available on eworkstyle
	public static final int WORKFLOW = 1, VIRTUAL_OFFICE = 2, FAX = 3, MAIL_OUT = 4, MAIL_IN = 5, MAIL_VIEWER = 6;
	public static final int WHITE_HALL = 7, FILING_UTILITY = 8;
}
