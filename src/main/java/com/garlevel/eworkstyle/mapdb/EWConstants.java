/*
 * Shared constants for address book and calendar data: column positions, and one-letter or
 * small-number codes for reminder, scope, history, query selection and invitee state.
 */
package com.garlevel.eworkstyle.mapdb;

public class EWConstants
{
    /**
     * Address book positions count up from ADDBOOK_CONTACTID, so changing that one value shifts
     * all of them; ADDBOOK_FULLNAME is 1 + 16 = 17, and the run covers 1 to 17 with no gaps.
     */
    public static final int ADDBOOK_CONTACTID 	= 1;
    public static final int ADDBOOK_CABINETID 	= ADDBOOK_CONTACTID+1;
    public static final int ADDBOOK_USERINDEX	= ADDBOOK_CONTACTID+2;
    public static final int ADDBOOK_FIRSTNAME	= ADDBOOK_CONTACTID+3;
    public static final int ADDBOOK_LASTNAME	= ADDBOOK_CONTACTID+4;
    public static final int ADDBOOK_NICKNAME	= ADDBOOK_CONTACTID+5;
    public static final int ADDBOOK_EMAIL		= ADDBOOK_CONTACTID+6;
    public static final int ADDBOOK_PHONE		= ADDBOOK_CONTACTID+7;
    public static final int ADDBOOK_PAGER		= ADDBOOK_CONTACTID+8;
    public static final int ADDBOOK_WEBPAGE		= ADDBOOK_CONTACTID+9;
    
    public static final int ADDBOOK_ADDRESS		= ADDBOOK_CONTACTID+10;
    public static final int ADDBOOK_SEX			= ADDBOOK_CONTACTID+11;
    public static final int ADDBOOK_BIRTHDATE	= ADDBOOK_CONTACTID+12;
    public static final int ADDBOOK_ORGANIZATION= ADDBOOK_CONTACTID+13;
    public static final int ADDBOOK_DESIGNATION	= ADDBOOK_CONTACTID+14;
    public static final int ADDBOOK_MOBILENO	= ADDBOOK_CONTACTID+15;
    public static final int ADDBOOK_FULLNAME	= ADDBOOK_CONTACTID+16;
    
    
    /**
     * Calendar positions are plain literals from 1 to 11 and do not depend on the address book run
     * above.
     */
    public static final int CALENDAR_CABINETID	= 1;
    public static final int CALENDAR_USERINDEX	= 2;
    public static final int CALENDAR_EVENTNAME	= 3;
    public static final int CALENDAR_STARTDATE	= 4;
    public static final int CALENDAR_ENDDATE	= 5;
    public static final int CALENDAR_TYPE		= 6;
    public static final int CALENDAR_DURATION	= 7;
    public static final int CALENDAR_DESCRIPTION= 8;
    public static final int CALENDAR_PRIORITY	= 9;
    public static final int CALENDAR_EVENTSTATUS= 10;
    public static final int CALENDAR_ORGANIZATIONID= 11;
    
    public static final String REM_TRUE			= "T";
    public static final String REM_FALSE		= "F";
    
    public static final String PUBLIC_SCOPE		= "S";
    public static final String PRIVATE_SCOPE	= "P";
    
    // flag for identifying Event is in History or not
    public static final int NOT_IN_HISTORY 	= 0;
    public static final int HISTORY 		= 1;
    
    /**
     * The GET_PUBLIC to GET_ALL values (0 to 2) and the GET_BLOCKED to GET_REJECTED values (0 to
     * 3) overlap, so a number alone does not say which group it is from: 1 means GET_PRIVATE in
     * one group and GET_UNBLOCKED in the other.
     */
    public static final int GET_PUBLIC	= 0;
   	public static final int GET_PRIVATE	= 1;
   	public static final int GET_ALL		= 2;
   	
   	public static final int GET_BLOCKED		= 0;
   	public static final int GET_UNBLOCKED	= 1;
   	public static final int GET_BOTH		= 2;
   	public static final int GET_REJECTED	= 3;
   	
   	/**
   	 * Invitee states are one-letter strings, like the T/F reminder codes and the S/P scope codes
   	 * above.
   	 */
   	public static final String INVITEE_DEFAULT		= "D";
   	public static final String INVITEE_ACCEPT		= "A";
   	public static final String INVITEE_REJECT		= "R";
   	public static final String INVITEE_ORGANIZER    = "O";
   
}
