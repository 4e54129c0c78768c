/*
 * Keeps an in-memory list of EWSystemUser records. setUser appends a new record, and both getUser
 * overloads scan the list in insertion order and return the first match, or null when nothing
 * matches.
 */
package com.garlevel.eworkstyle.supportbeans;

import java.util.Vector;

public class EWGlobalUsers
{

	Vector systemUsers = null;
	
	public EWGlobalUsers()
	{
		systemUsers = new Vector();
	}

	// function to get the user on the basis of cabinetid and usertype
	public EWSystemUser getUser(String cabinetId, String strUserType)
	{
		EWSystemUser thisUser = null;
		int vecSize = systemUsers.size();

		for (int i = 0; i < vecSize; i++)
		{
			thisUser = (EWSystemUser) systemUsers.elementAt(i);
			// The stored cabinet id is trimmed but the argument is not, and the two must match
			// exactly; the user type is compared ignoring case.
			if (thisUser.cabinetId.trim().equals(cabinetId) && (thisUser.userType.trim().equalsIgnoreCase(strUserType)))
				break;
			else
				thisUser = null;
		}

		return thisUser;
	}

	// function to get the user on the basis of its database id
	public EWSystemUser getUser( String userDbId )
	{
		EWSystemUser thisUser = null;
		int vecSize = systemUsers.size();

		for (int i = 0; i < vecSize; i++)
		{
			thisUser = (EWSystemUser) systemUsers.elementAt(i);
			if ( (thisUser.getUserDbId().trim().equalsIgnoreCase(userDbId) ))
				break;
			else
				thisUser = null;
		}

		return thisUser;
	}


	public void setUser(String cabinetId, String strImageServerCabName, String strImgSerIP,
							short iImgSerPort, String strUserType, String strUserDbID, String strUserIndex)
	{
		EWSystemUser user = new EWSystemUser(cabinetId, strImageServerCabName, strImgSerIP, iImgSerPort, strUserType, strUserDbID, strUserIndex );
		// There is no duplicate check, so when two records share the same keys, the lookups only
		// ever return the one added first.
		systemUsers.addElement(user);
	}
}
