package com.garlevel.eworkstyle.supportbeans;

import java.util.Vector;

/** This class handles the data type for user tables
* This has the following member objects:
* 1. strTableName: The name of the table
* 2. vFields: The fields in the table
*/

public class EWUserTable
{
	public String strTableName;
	public Vector vFields;			// Vector of EWUserTableField objects

	//constructor
	public EWUserTable()
	{
		strTableName ="";
		vFields = new Vector();
	}
	public EWUserTable(String strTableName, Vector vFields)
	{
		this.strTableName = strTableName;
		this.vFields = vFields;
	}
	
	public String getUserTableXML() throws EWException
	{
		String strReturn = "", strFields = "", strField="";
		if( this.strTableName.trim().equals(""))
		{
			throw new EWException("Table name cannot be empty");
		}
		if( this.vFields.size()==0 )
		{
			throw new EWException("Table cannot be defined without fields.");
		}
		strReturn = "<TableName>"+strTableName+"</TableName>";
		strFields += "<Fields>";
		EWUserTableField tblField;
		for(int fl=0; fl< vFields.size(); fl++)
		{
			try				
			{
				tblField = (EWUserTableField) vFields.elementAt(fl);
				strField = tblField.getUserTableFieldXML();
				strFields+= strField;
			}
			catch(EWException e)
			{
				throw e;
			}
		}
		strReturn += strFields;
		strReturn += "</Fields>";
		return strReturn;
	}
}
