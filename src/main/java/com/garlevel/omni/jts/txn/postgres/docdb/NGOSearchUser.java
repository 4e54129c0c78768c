/*
 * Searches users by reading filter, sort and paging fields from the request XML and passing them
 * as 18 parameters to the database function PRTSearchUser. The function returns a cursor name. The
 * first row fetched from that cursor holds a status, the fetched and total counts, and the name of
 * a second cursor that holds the user rows. Each user row is written as one User element inside
 * Users. Both statements are closed in finally, and any caught failure rolls the transaction back
 * and throws a JTSException carrying a negative code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Keeps no fields of its own; each execute call works only on its arguments and on the server's
 * static host name and batch size.
 */
public class NGOSearchUser extends NGOServerInterface {
	
    public NGOSearchUser(){};
    /*--------------------------------------------------------------------------------------------------------------------------------------
    // NAME			: 	Execute			 
	// Parameters   :	con=Connection Object
						parser=XMLParser Object
                        gen=XMLGenerator Object					  
	// Return Value	:	String
	// Description	: This function will be used to get user details based on certain conditions	 
	--------------------------------------------------------------------------------------------------------------------------------------*/
    public String execute(Connection con, XMLParser parser, XMLGenerator gen) throws JTSException
    {
        // Stays 0 on success; every catch block sets a negative code, which makes finally roll
        // back and throw, so a failed call never reaches the return.
        int errCode = 0;
       
        // Created only after the function call runs; a failure before that sets errCode, so the
        // null value is never returned.
        StringBuffer output = null;
        String errString = null;
       PreparedStatement pstmt = null;
       Statement stmt = null;

        
//=============== Application-specific declarations====================//
        int UserDBId;
        int GroupIndex;
        int SuperiorIndex;
        String UserName = null;
        String PersonalName = null;
        String FamilyName = null;
        String CreationDateTime = null;
        String ExpiryDateTime = null;
        short  OrderBy ;
        char SortOrder;
        int StartFrom;
        int NoOfRecordsToFetch;
        int NoOfRecordAsked;
	    char UserType;
        //----Variable For UDC
        int NoOfCriteria;
        StringBuffer UDCCondition = null;


//====================================================================//
        try {
                // Autocommit is off because the cursors named in the results exist only until the
                // transaction ends, and they are fetched later in this same transaction.
                con.setAutoCommit(false);
                // UserDBId, StartFrom and NoOfRecordsToFetch are parsed with no empty check, so an
                // empty or non-numeric value throws NumberFormatException and ends with code
                // -1012.
                UserDBId=Integer.parseInt(parser.getValueOf("UserDBId"));		
                String value = parser.getValueOf("GroupIndex");
                // Optional numbers use -1 when empty; further down, each one outside its accepted
                // range is bound as SQL NULL.
                GroupIndex = value.equals("") ? -1 : Integer.parseInt(value);
                UserName = parser.getValueOf("UserName");
                PersonalName = parser.getValueOf("PersonalName");
                FamilyName = parser.getValueOf("FamilyName");
                CreationDateTime = parser.getValueOf("CreationDateTime");
                ExpiryDateTime = parser.getValueOf("ExpiryDateTime");
                value = parser.getValueOf("OrderBy");
                OrderBy = value.equals("") ? -1 : Short.parseShort(value);
                value = parser.getValueOf("SortOrder");
                // Only the first character is kept, so "DESC" gives 'D'; an empty value defaults
                // to 'A'.
                SortOrder = value.equals("") ? 'A' : value.charAt(0);
                StartFrom = Integer.parseInt(parser.getValueOf("StartFrom"));
                NoOfRecordsToFetch = Integer.parseInt(parser.getValueOf("NoOfRecordsToFetch"));
                // Caps the page at the server batch size: asking for 500 with a batch size of 100
                // sends 100, while asking for 20 sends 20.
                NoOfRecordAsked=NoOfRecordsToFetch<DatabaseTransactionServer.batchSize?NoOfRecordsToFetch:DatabaseTransactionServer.batchSize;
				value = parser.getValueOf("UserType");
				// The char with code zero marks "not given". Otherwise the value is trimmed and
				// its first letter upper-cased, so " normal" gives 'N'. A value of only spaces
				// trims to empty, and charAt then throws, which ends with code -1000.
				UserType=value.equals("")?0:value.trim().toUpperCase().charAt(0);


                  // Parameter positions must match the order of PRTSearchUser's arguments. The
                  // call yields one row whose first column is a cursor name, read after execute.
                  pstmt=con.prepareStatement("Select PRTSearchUser(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" +
                                           ",?,?,?)");
                     pstmt.setInt(1,UserDBId);
                     // The server's host name is sent with every call, next to the user's database
                     // id.
                     pstmt.setString(2,DatabaseTransactionServer.hostName);
                     // Only a positive GroupIndex is sent, so 0 goes as NULL just like an empty
                     // value.
                     if(GroupIndex > 0)
                          pstmt.setInt(3,GroupIndex);
                     else
                          pstmt.setNull(3,Types.INTEGER);

                     // Name filters pass through convertToSQLString, and every '*' then becomes
                     // '%', so "jo*" is sent as "jo%".
                     if(UserName.equals(""))
                          pstmt.setNull(4,Types.CHAR);
                     else
                          pstmt.setString(4,parser.convertToSQLString(UserName).replace('*','%'));

                     if(PersonalName.equals("")) 
                          pstmt.setNull(5,Types.CHAR);
                     else
                          pstmt.setString(5,parser.convertToSQLString(PersonalName).replace('*','%'));

                     if(FamilyName.equals(""))
                           pstmt.setNull(6,Types.CHAR);
                     else
                           pstmt.setString(6,parser.convertToSQLString(FamilyName).replace('*','%'));

                     // Dates are passed through as the request's strings, with no parsing or
                     // format check.
                     if(CreationDateTime.equals(""))  
                          pstmt.setNull(7,Types.CHAR);
                     else
                          pstmt.setString(7,CreationDateTime);

                     if(ExpiryDateTime.equals(""))
                           pstmt.setNull(8,Types.CHAR);
                     else
                           pstmt.setString(8,ExpiryDateTime);

                     // An OrderBy of 0, negative or empty is sent as NULL.
                     if(OrderBy > 0)
                           pstmt.setShort(9,OrderBy);
                     else
                           pstmt.setNull(9,Types.SMALLINT);

                     // Always bound, never NULL, because SortOrder already has a default.
                     pstmt.setString(10,String.valueOf(SortOrder));

                     // Here 0 is a valid start and is sent as 0, unlike GroupIndex; only negative
                     // values become NULL.
                     if(StartFrom >= 0)
                           pstmt.setInt(11,StartFrom);
                     else
                           pstmt.setNull(11,Types.INTEGER);

                     // The cap keeps a negative request unchanged, and a negative request is then
                     // bound as NULL.
                     if(NoOfRecordAsked >= 0)
                           pstmt.setInt(12,NoOfRecordAsked);
                     else
                           pstmt.setNull(12,Types.INTEGER);
                     
                     value = parser.getValueOf("RoleId");
                     int RoleId = value.equals("") ? -1 : Integer.parseInt(value);
                     // RoleId, SuperiorIndex and ParentGroupIndex accept 0; only an empty (-1) or
                     // negative value is bound as NULL.
                     if (RoleId >=0)
                            pstmt.setInt(13, RoleId);
                     else
                         pstmt.setNull(13, Types.INTEGER);
                     
                     
                     
                     value = parser.getValueOf("SuperiorIndex");
                     SuperiorIndex = value.equals("") ? -1 : Integer.parseInt(value);
                     
                     if (SuperiorIndex >=0)
                         pstmt.setInt(14,SuperiorIndex);
                     else
                         pstmt.setNull(14,Types.INTEGER);
                     // SuperiorFlag is sent exactly as read, without trimming or case change.
                     String superiorFlag = parser.getValueOf("SuperiorFlag");
                     if(superiorFlag.equals(""))
                         pstmt.setNull(15, Types.CHAR);
                     else
                         pstmt.setString(15, superiorFlag);
                     
                     value = parser.getValueOf("ParentGroupIndex");
                     int parentGroupIndex = value.equals("") ? -1 : Integer.parseInt(value);
                     if(parentGroupIndex >=0)
                         pstmt.setInt(16, parentGroupIndex);
                     else
                         pstmt.setNull(16, Types.INTEGER);
                     
                   
                    //For UDC
                    NoOfCriteria=parser.getNoOfFields("DataDefCriteria");
					// Each DataDefCriteria element becomes one record of five fields joined by
					// Char255, and each record ends with Char252. For example, two criteria give
					// index, id, operator, value and join, then a Char252, then the second record.
					if(NoOfCriteria>0)
                    {
						int Index = 0;
                        int sPtr = 0, ePtr = 0;
						UDCCondition=new StringBuffer(255);
                        for(Index = 0 ; Index < NoOfCriteria; Index++)
                        {
							
							// ePtr carries over between passes, so each search starts after the
							// previous element and the criteria are read in document order; the
							// first search starts at 0.
							sPtr = parser.getStartIndex("DataDefCriteria", ePtr, 0);
							ePtr = parser.getEndIndex("DataDefCriteria", sPtr, 0);
							

							UDCCondition.append(parser.getValueOf("DataDefIndex", sPtr, ePtr));
							UDCCondition.append(JTSConstant.Char255);
							UDCCondition.append(parser.getValueOf("IndexId", sPtr, ePtr));
							UDCCondition.append(JTSConstant.Char255);
							UDCCondition.append(parser.getValueOf("Operator", sPtr, ePtr));
							UDCCondition.append(JTSConstant.Char255);
							// Only IndexValue gets SQL conversion and the '*' to '%' change; the
							// other four fields are copied as read.
							UDCCondition.append(parser.convertToSQLString(parser.getValueOf("IndexValue", sPtr, ePtr)).replace('*','%'));
							UDCCondition.append(JTSConstant.Char255);
							UDCCondition.append(parser.getValueOf("JoinCondition", sPtr, ePtr));
							UDCCondition.append(JTSConstant.Char252);

                        }
                       pstmt.setString(17,UDCCondition.toString());
                    }
                    else {
                        pstmt.setNull(17,Types.CHAR);
						
                    }
                    if(UserType!=0)
                    {                      
                       pstmt.setString(18,String.valueOf(UserType));
                    }
                    else {						
						pstmt.setNull(18,Types.CHAR);
                    }
				
                       	UDCCondition=null;

                   
                	
				pstmt.execute();

                output = new StringBuffer(500);
                output.append(gen.createOutputFile("NGOSearchUser"));
                ResultSet crs=null;
                ResultSet rs=null;
                // A second statement runs the FETCH and CLOSE commands on the cursor names
                // returned by the function; it is closed in finally.
                stmt = con.createStatement();
                crs=pstmt.getResultSet(); 

                // When the function returns no row, the else branch writes status 0 with both
                // counts at 0 and no Users element.
                if(crs!=null && crs.next())
				{
					String cursorReturnedPtr=crs.getString(1).trim();
				    // The cursor name is trimmed and double-quoted, so PostgreSQL matches it
				    // exactly, including case.
				    rs=stmt.executeQuery("FETCH ALL IN  \"" + crs.getString(1).trim() + "\"");
                    if(rs!=null &&rs.next())
					{
					 // The first column is the status. The value -50112 is reported as status 0
					 // with zero counts, while any other negative value writes that status and an
					 // Error text from JTSDBError. Neither negative case writes Users.
					 int returnvalue = rs.getInt(1);
					 
					 if (returnvalue < 0)
					 {
						if (returnvalue == -50112) {
								output.append(gen.writeValueOf("Status", String.valueOf(0)));
								output.append(gen.writeValueOf("NoOfRecordsFetched",String.valueOf(0)));
								output.append(gen.writeValueOf("TotalNoOfRecords",String.valueOf(0)));
						} else {
								output.append(gen.writeValueOf("Status", String.valueOf(returnvalue)));
								output.append(gen.writeValueOf("Error", JTSDBError.getMessage(returnvalue,con, UserDBId)));
						}
					 }

                    else 
                    {
                            // On success, columns 2 and 3 are the counts and column 4 names the
                            // cursor that holds the user rows.
                            int NoOfRecordsFetched=rs.getInt(2);
                            int TotalNoOfRecords=rs.getInt(3);
                                  
                            output.append(gen.writeValueOf("Status", String.valueOf(returnvalue)));
                            output.append(gen.writeValueOf("NoOfRecordsFetched", String.valueOf(NoOfRecordsFetched)));
                            output.append(gen.writeValueOf("TotalNoOfRecords", String.valueOf(TotalNoOfRecords)));

                            // User rows are read from this second cursor in the order it returns
                            // them, one User element each.
                            ResultSet users=stmt.executeQuery("FETCH ALL IN  \"" + rs.getString(4).trim() + "\"");
                            if (users!=null)
							{
						        output.append("<Users>\n");
                                while(users.next())
								{
                                    output.append("<User>\n");
                                	// Columns are read by position, and column 8 is never read.
                                	// After each getString, wasNull lets a NULL column write null
                                	// instead of calling trim on it.
                                	output.append(gen.writeValueOf("UserIndex",String.valueOf(users.getInt(1))));
									String strUserName = users.getString(2);
									output.append(gen.writeValueOf("UserName",users.wasNull()?null:strUserName.trim()));
									String strPersonalName = users.getString(3);
									output.append(gen.writeValueOf("PersonalName",users.wasNull()?null:strPersonalName.trim()));
									String strFamilyName = users.getString(4);
									output.append(gen.writeValueOf("FamilyName", users.wasNull()?null:strFamilyName.trim()));
									String strCreationdDateTime = users.getString(5);
									output.append(gen.writeValueOf("CreationdDateTime", users.wasNull()?null:strCreationdDateTime.trim()));
									String strExpiryDateTime = users.getString(6);
									output.append(gen.writeValueOf("ExpiryDateTime", users.wasNull()?null:strExpiryDateTime.trim()));
									String strPrivileges = users.getString(7);
									output.append(gen.writeValueOf("Privileges", users.wasNull()?null:strPrivileges.trim()));
                                    // getInt gives 0 for an SQL NULL, so Account, UserInbox,
                                    // UserSentItem and UserTrash write 0 when the column is NULL.
                                    output.append(gen.writeValueOf("Account",String.valueOf(users.getInt(9))));
									String strComment = users.getString(10);
									output.append(gen.writeValueOf("Comment", users.wasNull()?null:strComment.trim()));
									String strDeletedDateTime = users.getString(11);
									output.append(gen.writeValueOf("DeletedDateTime", users.wasNull()?null:strDeletedDateTime.trim()));
									String strUserAlive = users.getString(12);
									// A NULL column writes the digit '0'.
									output.append(gen.writeValueOf("UserAlive", String.valueOf(users.wasNull()?'0':strUserAlive.charAt(0))));
                                    output.append(gen.writeValueOf("UserInbox",String.valueOf(users.getInt(13))));
                                    output.append(gen.writeValueOf("UserSentItem",String.valueOf(users.getInt(14))));
                                    output.append(gen.writeValueOf("UserTrash",String.valueOf(users.getInt(15))));
									String strParentGroupIndex = users.getString(16);
									output.append(gen.writeValueOf("ParentGroupIndex", users.wasNull()?null:strParentGroupIndex.trim()));
									String strSuperiorFlag = users.getString(17);
									// When column 17 is NULL, neither SuperiorFlag nor
									// SuperiorIndex is written. For flag "G" in any case, column
									// 18 is the SuperiorIndex and column 19 the GroupRoleIndex.
									// For any other flag, column 19 is written as SuperiorIndex
									// and column 18 is ignored.
									if(!users.wasNull()) {
										output.append(gen.writeValueOf("SuperiorFlag", strSuperiorFlag.trim()));
                                    
										if (strSuperiorFlag.trim().equalsIgnoreCase("G")) {
											String strSuperiorIndex = users.getString(18);
											output.append(gen.writeValueOf("SuperiorIndex", users.wasNull()?null:strSuperiorIndex.trim()));
										String strGroupRoleIndex = users.getString(19);
										output.append(gen.writeValueOf("GroupRoleIndex", users.wasNull()?null:strGroupRoleIndex.trim()));

										} else {
											String strSuperiorIndex = users.getString(19);
											output.append(gen.writeValueOf("SuperiorIndex", users.wasNull()?null:strSuperiorIndex.trim()));
										}
									}
									String strMailId = users.getString(20);
									output.append(gen.writeValueOf("MailId", users.wasNull()?null:strMailId.trim()));
									String strUserType = users.getString(21);
								    output.append(gen.writeValueOf("UserType", users.wasNull()?null:strUserType.trim()));								    
                                    output.append("</User>\n");
                                }
                                output.append("</Users>\n");
                            }
                        
					}
					// The first cursor is closed by name with a CLOSE command, in the same
					// transaction that opened it.
					rs.close();
					stmt.execute("CLOSE \"" + crs.getString(1).trim() + "\"");
                }
					else
					{
					  output.append(gen.writeValueOf("Status", String.valueOf(0)));
					  output.append(gen.writeValueOf("NoOfRecordsFetched", String.valueOf(0)));
					  output.append(gen.writeValueOf("TotalNoOfRecords", String.valueOf(0)));
					}
					crs.close();
				}
                // The commit comes after every fetch, because ending the transaction also ends the
                // cursors.
                con.commit();
				output.append(gen.closeOutputFile("NGOSearchUser"));
                rs=null;
                crs = null;
    }//===== catch blocks===========//
	catch (SQLException e)
    {
    	DatabaseTransactionServer.errorlog.debug("",e);
        errCode = -1003;
        // A vendor error code of 0 means the driver gave no code, so the text comes from the
        // JTSSQLError lookup of the SQLState, followed by "(SQL State : <state>)".
        if (e.getErrorCode() == 0)
            errString = new JTSSQLError(e.getSQLState()).getMessage()+"(SQL State : "+e.getSQLState()+")";
        else
            errString = e.getMessage();
    }
    catch (NumberFormatException e)
    {
    	DatabaseTransactionServer.errorlog.debug("",e);
        // No message is set, so the JTSException carries only the code; the same holds for the
        // NullPointerException case.
        errCode = -1012;
    }
    catch (NullPointerException e)
    {
    	DatabaseTransactionServer.errorlog.debug("",e);
        errCode = -1001;
    }
    catch (Exception e)
    {
    	DatabaseTransactionServer.errorlog.debug("",e);
        errCode = -1000;
        errString = e.toString();
    }
    catch (Error e)
    {
    	// Errors are caught as well, so even these roll back and surface as code -1000.
    	DatabaseTransactionServer.errorlog.debug("",e);
        errCode = -1000;
        errString = e.toString();
    }

    finally
    {
	    try
		{
		
		// The statements are closed before the rollback. If a close or the rollback throws, code
		// -1001 is set only when no earlier error exists, so the first failure's code is kept.
		if(stmt!=null)
			stmt.close();
		if(pstmt!=null)
			pstmt.close();
		if (errCode != 0)
		{
			con.rollback();
		}
	}
	catch (Exception e)
	{
		if (errCode == 0)
		{
			errCode = -1001;
			errString = e.toString();
		}
	  }
	if (errCode != 0)
		throw new JTSException(errCode, errString);
 }
     return output.toString();

  }
}
