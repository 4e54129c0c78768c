/*
 * Searches users through the PRTSearchUser stored procedure and returns the matches as an XML
 * reply. execute reads the search fields from the request and binds them as eighteen positional
 * parameters, with blank inputs becoming SQL NULL, then runs the call once. The results are read
 * in a fixed order: a return code, then the user rows, then the fetched and total counts. The
 * return code selects the normal reply, an empty-result reply or an error reply. Failures are
 * logged, mapped to a numeric main code and rethrown as JTSException after the statement is
 * closed.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOSearchUser extends NGOServerInterface 
{

/**
 * Returns the finished reply XML; whenever a catch block sets a main code, the caller gets a
 * JTSException instead of a reply.
 */
public String execute(Connection con,XMLParser objXmlParser, XMLGenerator objXmlGenerator) throws JTSException 
{
	// Starts at -1, so if the call yields no first result set the reply takes the error branch
	// with Status -1.
	int mProcReturn=-1;
	int mMainCode=0;
	String mSubject=null;
	CallableStatement cstmtSearchUser = null;
	StringBuffer sBuffResultSet = null;
	
	try
	{
		// UserDBId, StartFrom and NoOfRecordsToFetch are parsed without a blank check, so a blank
		// or non-numeric value raises NumberFormatException and ends in main code -1012.
		int userDBId = Integer.parseInt(objXmlParser.getValueOf("UserDBId"));
		String sGroupIndex = objXmlParser.getValueOf("GroupIndex");
        // A blank GroupIndex becomes -1; with the > 0 test below, both -1 and 0 bind NULL.
        int iGroupIndex = sGroupIndex.equals("") ? -1 :Integer.parseInt(sGroupIndex);
		String sUserName = objXmlParser.getValueOf("UserName");
		String sPersonalName = objXmlParser.getValueOf("PersonalName");
		String sFamilyName = objXmlParser.getValueOf("FamilyName");
		String sCreationDateTime = objXmlParser.getValueOf("CreationDateTime");
		String sExpiryDateTime = objXmlParser.getValueOf("ExpiryDateTime");
        String sOrderBy = objXmlParser.getValueOf("OrderBy");
        // Parsed as a short and bound only when > 0, the same rule as GroupIndex.
        short iOrderBy = sOrderBy.equals("") ? -1 :Short.parseShort(sOrderBy);
        String sSortOrder = objXmlParser.getValueOf("SortOrder");
        // Only the first character is sent, so "Desc" binds "D"; a blank value defaults to 'A'.
        char cSortOrder = sSortOrder.equals("") ? 'A' :sSortOrder.charAt(0) ;
        int iStartFrom = Integer.parseInt(objXmlParser.getValueOf("StartFrom"));
		int nRecToFetch = Integer.parseInt(objXmlParser.getValueOf("NoOfRecordsToFetch"));
		
				
		// Caps the requested count at the server batch size; for example, a request for 500 with a
		// batch size of 100 binds 100.
		int iNoOfRecordsToFetch = nRecToFetch < DatabaseTransactionServer.batchSize ? nRecToFetch : DatabaseTransactionServer.batchSize ;
		
        String sUserType = objXmlParser.getValueOf("UserType");
        // Trimmed and upper-cased, so "e" binds "E"; a blank value becomes char 0, which binds
        // NULL as parameter 18.
        char  cUserType = sUserType.equals("") ? 0 :sUserType.trim().toUpperCase().charAt(0);
		
		// Parameters are bound purely by position, so the order of the calls below must match the
		// procedure's parameter list.
		cstmtSearchUser = con.prepareCall("exec PRTSearchUser ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
		cstmtSearchUser.setInt(1,userDBId);
        
        cstmtSearchUser.setString(2,DatabaseTransactionServer.hostName);
        
        if(iGroupIndex > 0)
            cstmtSearchUser.setInt(3,iGroupIndex);
        else
            cstmtSearchUser.setNull(3, Types.INTEGER);

		if(sUserName.equals(""))
            cstmtSearchUser.setNull(4, Types.CHAR);
        else
            cstmtSearchUser.setString(4,objXmlParser.convertToSQLString(sUserName).replace('*','%'));
        
        if(sPersonalName.equals(""))
            cstmtSearchUser.setNull(5, Types.CHAR);
        else
            cstmtSearchUser.setString(5,objXmlParser.convertToSQLString(sPersonalName).replace('*','%'));
        
        if(sFamilyName.equals(""))
            cstmtSearchUser.setNull(6, Types.CHAR);
        else
            cstmtSearchUser.setString(6,objXmlParser.convertToSQLString(sFamilyName).replace('*','%'));
        
        // Date strings are passed through unchanged, with no conversion or wildcard handling.
        if(sCreationDateTime.equals(""))
            cstmtSearchUser.setNull(7, Types.CHAR);
        else
            cstmtSearchUser.setString(7,sCreationDateTime);
        
        if(sExpiryDateTime.equals(""))
            cstmtSearchUser.setNull(8, Types.CHAR);
        else
            cstmtSearchUser.setString(8,sExpiryDateTime);
        
        if(iOrderBy > 0)
            cstmtSearchUser.setShort(9,iOrderBy);
        else
            cstmtSearchUser.setNull(9, Types.SMALLINT);
        cstmtSearchUser.setString(10, String.valueOf(cSortOrder));
        
        // StartFrom and the fetch count accept 0 because they test >= 0, unlike GroupIndex and
        // OrderBy; only a negative value binds NULL.
        if(iStartFrom >=0)
            cstmtSearchUser.setInt(11,iStartFrom);
        else
            cstmtSearchUser.setNull(11, Types.INTEGER);
                
        if(iNoOfRecordsToFetch >=0)
            cstmtSearchUser.setInt(12,iNoOfRecordsToFetch);
        else
            cstmtSearchUser.setNull(12, Types.INTEGER);
        
        String sRoleId = objXmlParser.getValueOf("RoleId");
        // A blank RoleId becomes -1 and binds NULL; superior and parent group indexes below follow
        // the same rule.
        int iRoleId = sRoleId.equals("") ? -1 :Integer.parseInt(sRoleId);
		
        if(iRoleId >=0)
            cstmtSearchUser.setInt(13,iRoleId);
        else
            cstmtSearchUser.setNull(13, Types.INTEGER);

         String sSuperiorIndex = objXmlParser.getValueOf("SuperiorIndex");
        int iSuperiorIndex = sSuperiorIndex.equals("") ? -1 :Integer.parseInt(sSuperiorIndex);
		
        if(iSuperiorIndex >=0)
            cstmtSearchUser.setInt(14, iSuperiorIndex);
        else
            cstmtSearchUser.setNull(14, Types.INTEGER);

         String sSuperiorFlag = objXmlParser.getValueOf("SuperiorFlag");
       
        if(sSuperiorFlag.equals(""))
            cstmtSearchUser.setNull(15, Types.CHAR);
        else
            cstmtSearchUser.setString(15, sSuperiorFlag);

         String sParentGroupIndex = objXmlParser.getValueOf("ParentGroupIndex");
        int iParentGroupIndex = sParentGroupIndex.equals("") ? -1 :Integer.parseInt(sParentGroupIndex);
        
        if(iParentGroupIndex >=0)
            cstmtSearchUser.setInt(16, iParentGroupIndex);
        else
            cstmtSearchUser.setNull(16, Types.INTEGER);

        // All DataDefCriteria elements are packed into one string parameter: five fields per
        // criterion separated by Char255, each criterion ended by Char252.
        int iNoOfCriteria = objXmlParser.getNoOfFields("DataDefCriteria");
        if(iNoOfCriteria > 0)
        {
            int iStartIndex = 0;
			int iEndIndex = 0; 
	        sBuffResultSet = new StringBuffer(255);
			for (int i = 0; i < iNoOfCriteria; i++)
			{
				// Each search starts from the previous criterion's end index, so the loop visits
				// successive DataDefCriteria elements in order.
				iStartIndex = objXmlParser.getStartIndex("DataDefCriteria", iEndIndex, 0);
				iEndIndex = objXmlParser.getEndIndex("DataDefCriteria", iStartIndex, 0);
                sBuffResultSet.append(objXmlParser.getValueOf("DataDefIndex", iStartIndex, iEndIndex));
                sBuffResultSet.append(JTSConstant.Char255);
                sBuffResultSet.append(objXmlParser.getValueOf("IndexId", iStartIndex, iEndIndex));
                sBuffResultSet.append(JTSConstant.Char255);
                sBuffResultSet.append(objXmlParser.getValueOf("Operator", iStartIndex, iEndIndex));
                sBuffResultSet.append(JTSConstant.Char255);
                // Only IndexValue gets the SQL conversion and '*' to '%' replacement; the other
                // four fields are copied raw.
                sBuffResultSet.append(objXmlParser.convertToSQLString(objXmlParser.getValueOf("IndexValue", iStartIndex, iEndIndex)).replace('*','%'));
                sBuffResultSet.append(JTSConstant.Char255);
                sBuffResultSet.append(objXmlParser.getValueOf("JoinCondition", iStartIndex, iEndIndex));
                sBuffResultSet.append(JTSConstant.Char252);
			}
			// With two criteria the string is D1, I1, Op1, V1, J1 then D2, I2, Op2, V2, J2, each
			// criterion's fields split by Char255 and each criterion closed by Char252.
			cstmtSearchUser.setString(17, sBuffResultSet.toString());
			
        }
        else
            cstmtSearchUser.setNull(17, Types.CHAR);
        
        if(cUserType !=0 )
            cstmtSearchUser.setString(18, String.valueOf(cUserType));
        else
            cstmtSearchUser.setNull(18, Types.CHAR);
        
        // The buffer is reused for the reply, so it is dropped here and rebuilt after the call.
        sBuffResultSet = null;
        
		cstmtSearchUser.setFetchSize(50);
        // The query timeout comes from the server properties for the cabinet named in the request.
        cstmtSearchUser.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(objXmlParser.getValueOf("CabinetName")));  
                
		
		cstmtSearchUser.execute();
		sBuffResultSet = new StringBuffer(500);
		sBuffResultSet.append(objXmlGenerator.createOutputFile("NGOSearchUser"));
		
		int iStatus = 0;
		int iNoOfRecordsFetched;
		int iTotalNoOfRecords;

		// set return value from first result fetch
		ResultSet rsResult = cstmtSearchUser.getResultSet();
		if (rsResult != null)
		{
			// Each row overwrites mProcReturn, so the code acted on is column 1 of the last row.
			while (rsResult.next())
			{
				mProcReturn = rsResult.getInt(1);
                if(mProcReturn == -50112)
                    iStatus=0;
			} //End of while
		} //End of if
		
        if (mProcReturn >= 0)
        {
			// iStatus is never changed from 0, so Status is always written as 0 here, ahead of the
			// Users element.
			sBuffResultSet.append(objXmlGenerator.writeValueOf("Status",String.valueOf(iStatus)));
			// return the users matching the search criteria
			if(cstmtSearchUser.getMoreResults())
			{
				ResultSet rsSearchedUsers = cstmtSearchUser.getResultSet();
				sBuffResultSet.append("<Users>\n");
				while (rsSearchedUsers.next( ))
				{
					sBuffResultSet.append("<User>\n");
					//get UserIndex
                    sBuffResultSet.append(objXmlGenerator.writeValueOf("UserIndex",String.valueOf(rsSearchedUsers.getInt(1))));
					
					//get UserName
					String sValue = rsSearchedUsers.getString(2);
					// wasNull must follow the getString of the same column; a NULL column writes a
					// null value, otherwise the text is trimmed, and each string column below
					// repeats this pattern.
					sBuffResultSet.append(objXmlGenerator.writeValueOf("UserName",rsSearchedUsers.wasNull( )?null:sValue.trim()));

					//get PersonalName
					sValue = rsSearchedUsers.getString(3);
					sBuffResultSet.append(objXmlGenerator.writeValueOf("PersonalName",rsSearchedUsers.wasNull( )?null:sValue.trim()));

					//get FamilyName
                    sValue = rsSearchedUsers.getString(4);
					sBuffResultSet.append(objXmlGenerator.writeValueOf("FamilyName",rsSearchedUsers.wasNull( )?null:sValue.trim()));
					
					//get CreationdDateTime
                    sValue = rsSearchedUsers.getString(5);
					sBuffResultSet.append(objXmlGenerator.writeValueOf("CreationdDateTime",rsSearchedUsers.wasNull( )?null:sValue.trim()));
					
					//get ExpiryDateTime
                    sValue = rsSearchedUsers.getString(6);
					sBuffResultSet.append(objXmlGenerator.writeValueOf("ExpiryDateTime",rsSearchedUsers.wasNull( )?null:sValue.trim()));
                    
                    //get MailId
                    sValue = rsSearchedUsers.getString(20);
					// MailId comes from column 20 but is written between ExpiryDateTime and
					// Privileges, so tag order does not follow column order.
					sBuffResultSet.append(objXmlGenerator.writeValueOf("MailId",rsSearchedUsers.wasNull( )?null:sValue.trim()));
					
					//get Privileges
                    sValue = rsSearchedUsers.getString(7);
					sBuffResultSet.append(objXmlGenerator.writeValueOf("Privileges",rsSearchedUsers.wasNull( )?null:sValue.trim()));

					//get Account
                    sBuffResultSet.append(objXmlGenerator.writeValueOf("Account",String.valueOf(rsSearchedUsers.getInt(9))));

					//get Comment
                    sValue = rsSearchedUsers.getString(10);
					sBuffResultSet.append(objXmlGenerator.writeValueOf("Comment",rsSearchedUsers.wasNull( )?null:sValue.trim()));

                    //get DeletedDateTime
                    sValue = rsSearchedUsers.getString(11);
					sBuffResultSet.append(objXmlGenerator.writeValueOf("DeletedDateTime",rsSearchedUsers.wasNull( )?null:sValue.trim()));

                    //get UserAlive
                    sValue = rsSearchedUsers.getString(12);
					// A NULL UserAlive is written as the digit '0'. Otherwise only the first
					// character is kept.
					sBuffResultSet.append(objXmlGenerator.writeValueOf("UserAlive",String.valueOf(rsSearchedUsers.wasNull( ) ? '0':sValue.charAt(0))));

                    //get UserInbox
                    sBuffResultSet.append(objXmlGenerator.writeValueOf("UserInbox",String.valueOf(rsSearchedUsers.getInt(13))));

                    //get UserSentItem
                    sBuffResultSet.append(objXmlGenerator.writeValueOf("UserSentItem",String.valueOf(rsSearchedUsers.getInt(14))));

                    //get UserTrash
                    sBuffResultSet.append(objXmlGenerator.writeValueOf("UserTrash",String.valueOf(rsSearchedUsers.getInt(15))));

                    //get ParentGroupIndex
                    sValue = rsSearchedUsers.getString(16);
					sBuffResultSet.append(objXmlGenerator.writeValueOf("ParentGroupIndex",rsSearchedUsers.wasNull( )?null:sValue.trim()));

                     //get SuperiorFlag
                    sValue = rsSearchedUsers.getString(17);
					// A NULL SuperiorFlag writes none of the SuperiorFlag, SuperiorIndex or
					// GroupRoleIndex tags.
					if(!rsSearchedUsers.wasNull( ))
					{
						sBuffResultSet.append(objXmlGenerator.writeValueOf("SuperiorFlag",sValue.trim()));
						// For flag G in any case, column 18 becomes SuperiorIndex and column 19
						// becomes GroupRoleIndex.
						if(sValue.trim().equalsIgnoreCase("G"))    // subgroup
						{
							 //get SuperiorIndex
	                        sValue = rsSearchedUsers.getString(18);
							sBuffResultSet.append(objXmlGenerator.writeValueOf("SuperiorIndex",rsSearchedUsers.wasNull( )?null:sValue.trim()));
							 //get GroupRoleIndex
	                        sValue = rsSearchedUsers.getString(19);
							sBuffResultSet.append(objXmlGenerator.writeValueOf("GroupRoleIndex",rsSearchedUsers.wasNull( )?null:sValue.trim()));
						}	
						else  							// Role
						{
							 //get RoleIndex
	                        sValue = rsSearchedUsers.getString(19);
							// For any other flag, column 19 is written under the SuperiorIndex tag
							// and column 18 is not read.
							sBuffResultSet.append(objXmlGenerator.writeValueOf("SuperiorIndex",rsSearchedUsers.wasNull( )?null:sValue.trim()));
						}	
					}

                    //get UserType
                    sValue = rsSearchedUsers.getString(21);
					sBuffResultSet.append(objXmlGenerator.writeValueOf("UserType",rsSearchedUsers.wasNull( )?null:sValue.trim()));
			
                    sBuffResultSet.append("</User>\n");
				}	// end of while
				sBuffResultSet.append("</Users>\n");
			}	// end of if
		}

		if (mProcReturn >= 0)
		{
			// The third result holds the counts; each row in it appends its own NoOfRecordsFetched
			// and TotalNoOfRecords pair, with column 1 read as a short.
			if(cstmtSearchUser.getMoreResults())
			{
				ResultSet rsExtra	= cstmtSearchUser.getResultSet();
		        
				while (rsExtra.next( ))
				{
					// get noOfRecords
					iNoOfRecordsFetched = rsExtra.getShort(1);
					sBuffResultSet.append(objXmlGenerator.writeValueOf("NoOfRecordsFetched",String.valueOf(iNoOfRecordsFetched)));
					
					// get Total No Of Records
					iTotalNoOfRecords = rsExtra.getInt(2);
				    sBuffResultSet.append(objXmlGenerator.writeValueOf("TotalNoOfRecords",String.valueOf(iTotalNoOfRecords)));
				}
			}	
		}
        else if (mProcReturn == -50112)   //For No Users with given Input, PRTSearchUser returns -50112
        {
            // An empty search answers with Status 0 and zero counts instead of an Error element.
            sBuffResultSet.append(objXmlGenerator.writeValueOf("Status","0"));
            sBuffResultSet.append(objXmlGenerator.writeValueOf("NoOfRecordsFetched","0"));
            sBuffResultSet.append(objXmlGenerator.writeValueOf("TotalNoOfRecords","0"));
        }
        else
        {
            // Any other negative code is echoed as Status and explained by the message JTSDBError
            // looks up for the user's database.
            sBuffResultSet.append(objXmlGenerator.writeValueOf("Status",String.valueOf(mProcReturn)));
			sBuffResultSet.append(objXmlGenerator.writeValueOf("Error",JTSDBError.getMessage(mProcReturn,con,userDBId)));
		}	

        
        sBuffResultSet.append(objXmlGenerator.closeOutputFile("NGOSearchUser"));
		
		// Closing and nulling here keeps the finally block from closing the statement a second
		// time.
		cstmtSearchUser.close( );
		cstmtSearchUser = null;
		
	}
	catch(SQLException e)
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		// Database errors map to -1003; a driver code of 0 with SQL state 08S01 gets the
		// JTSSQLError text plus the state, and a nonzero code gets the driver message.
		mMainCode = -1003;
		if(e.getErrorCode() == 0)
		{
			if(e.getSQLState().equalsIgnoreCase("08S01"))
			{
				mSubject = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : "+ e.getSQLState() +")";
			}
		}
	 	else 
	 		mSubject = e.getMessage();
	}
	catch (java.lang.NumberFormatException e) 
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		// Parse failures map to -1012 and null references to -1001, both with no subject text.
		mMainCode = -1012;
	}
	catch (java.lang.NullPointerException e) 
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		mMainCode = -1001;
	}
	catch (java.lang.Exception e) 
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		// The catch-all handlers for Exception and Error map to -1000 and carry the exception's
		// toString as the subject.
		mMainCode = -1000;
		mSubject = e.toString();
	}
	catch (java.lang.Error e) 
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		mMainCode = -1000;
		mSubject = e.toString();
	}
	finally
	{
		try
		{
			// Closes the statement when an exception skipped the normal close; errors from close
			// are ignored.
			if(cstmtSearchUser!=null)
			{
				cstmtSearchUser.close();
				cstmtSearchUser=null;
			}
		}
		catch (Exception ex) { }
		if(mMainCode !=0)
		{
			// Throwing from finally means any set main code replaces the normal return.
			throw new JTSException(mMainCode,mSubject);
		}
	}
	// Reached only when no catch block set a main code.
	return sBuffResultSet.toString();
}

}
