/*
 * Removes a user from a group by calling PRTDeleteMemberFromGroup. When maker-checker is enabled,
 * the method also records the request as pending and returns its action id. The status is read
 * from the first Char255-delimited token of the function's result and written to the response,
 * with an error message when it is negative. On a non-negative status, the method reads
 * IsMakerCheckerEnabled from PDBLicense. When that flag is "Y", it looks up the caller's user
 * index, a new sequence value, the user's name and the group's name, inserts a PDBMakerCheckerInfo
 * row and adds ActionId to the response. A status of zero or more commits and a negative one rolls
 * back. Exceptions become numeric codes that the finally block throws as JTSException.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGODeleteMemberFromGroup extends NGOServerInterface 
{
	/**
	 * Returns the response XML on success. Otherwise it throws a JTSException whose code
	 * identifies the failure: -1003 for SQL errors, -1012 for bad numbers, -1001 for null
	 * references and -1000 for the rest.
	 */
	public String execute(	Connection	con,	XMLParser XMLObjectParser,	XMLGenerator XMLObjectGenerator	) throws JTSException
	{
		StringBuffer		outputXmlBuff							=	null;
		PreparedStatement	deleteStmt								=	null;
		int 				exceptionCode							=	0;
		String  			exceptionText							=	null;
        Statement           selectStmt                              =   null;
        ResultSet           rs                          			=   null; 
        PreparedStatement   pmtInsertPDBMakerChkr       			=   null;
        int 			actionID = -1;
    	// The names start empty, so a lookup that finds no row leaves them empty and their columns
    	// are inserted as NULL.
    	String 				userName = new String ();
    	String 				groupName = new String ();
      
      	try	
      	{
            // Auto-commit is turned off so that the member removal and any maker-checker row are
            // committed or rolled back together.
            con.setAutoCommit(false);         

        	deleteStmt = con.prepareStatement("Select PRTDeleteMemberFromGroup(?,?,?,?)");
                
            int 	userDBId 		=	(Integer.parseInt(XMLObjectParser.getValueOf("UserDBId")));
            deleteStmt.setInt(1, userDBId );
            deleteStmt.setString(2,DatabaseTransactionServer.hostName);
            
            int	groupIndex		=	Integer.parseInt(XMLObjectParser.getValueOf("GroupIndex"));
            // A GroupIndex of zero or less is sent as NULL. The same rule applies to UserIndex
            // below, and a value that is not numeric gives code -1012.
            if(groupIndex > 0)
            {
            	deleteStmt.setInt(3, groupIndex);
            }
            else
            {
            	deleteStmt.setNull(3, java.sql.Types.INTEGER);
            }
                    
            int userIndex	=	Integer.parseInt(XMLObjectParser.getValueOf("UserIndex"));
            if(userIndex > 0)
            {
            	deleteStmt.setInt(4, userIndex);
            }
            else
            {
            	deleteStmt.setNull(4, java.sql.Types.INTEGER);
            }
                            
            deleteStmt.execute();
            outputXmlBuff = new StringBuffer(500);
            outputXmlBuff.append(	XMLObjectGenerator.createOutputFile(	new String("NGODeleteMemberFromGroup")	)	);
            // iStatus stays -1 when there is no row or the result is empty. In that case no Status
            // is written and the transaction rolls back.
            int 		iStatus										=	-1;
            rs = deleteStmt.getResultSet();
            if(rs != null && rs.next())
            {
                String result	=	rs.getString(1);
                // The result set is closed once its single value has been read, because rs is
                // reused for the lookups below.
                rs.close();
                if(!result.equals(""))
                {
                    StringTokenizer objST = new StringTokenizer(result, JTSConstant.Char255);
                    iStatus	=	Integer.parseInt(objST.nextToken().trim());
                    outputXmlBuff.append(XMLObjectGenerator.writeValueOf("Status", String.valueOf(iStatus)));
                    // A negative status gets the message from JTSDBError and skips the
                    // maker-checker step entirely.
                    if(iStatus < 0)
                    {
                    	outputXmlBuff.append(XMLObjectGenerator.writeValueOf("Error", (JTSDBError.getMessage(iStatus))));
                    }
                    else
                    {
                        // Check whether maker-checker approval is enabled
                        String flag = "N";
                        // A failed flag lookup is only logged, and flag stays "N", so the removal
                        // is still committed without an approval record.
                        try
                        {
                        selectStmt = con.createStatement();	 
                        rs = selectStmt.executeQuery("select IsMakerCheckerEnabled from PDBLicense");
                        if(rs.next())
                        {
                            // Only the first row of PDBLicense is read. The value is trimmed, so
                            // padded text such as "Y " still counts as enabled.
                            flag = rs.getString(1).trim();
                            rs.close();
                        }
                        }
                        catch (Exception e)
                        {
                        	DatabaseTransactionServer.errorlog.debug("",e);
                        	rs.close();
                        }        
                
                	         if(flag.equalsIgnoreCase("Y"))
                	         {
                	            // Record the action in PDBMakerCheckerInfo for later approval
                	            try
                	            {
                                	// The caller's user index defaults to userDBId and is replaced
                                	// when a PDBConnection row has RANDOMNUMBER equal to it.
                                	int 	tempUserIndex =  userDBId;
                                    selectStmt = con.createStatement();
                                    rs = selectStmt.executeQuery("SELECT USERINDEX FROM PDBConnection WHERE RANDOMNUMBER = " + userDBId);
                                    if(rs.next())
                                    {
                                        tempUserIndex = rs.getInt(1);
                                        rs.close();    
                                    }	    
                                    // A new action id is taken from the MakerCheckerActionId
                                    // sequence. DUAL here is only the column alias.
                                    rs = selectStmt.executeQuery("SELECT NEXTVAL('MakerCheckerActionId') AS DUAL");
                                    if(rs.next())
                                    {
                                        actionID = rs.getInt(1);
                                        rs.close();
                                    }
                                    rs = selectStmt.executeQuery("SELECT UserName FROM PDBUser WHERE UserIndex = "+ userIndex);  
                                    if(rs.next())
                                    {
                                        userName = rs.getString(1);
                                        rs.close();
                                    }

                                    rs = selectStmt.executeQuery("SELECT GroupName FROM PDBGroup WHERE GroupIndex = "+ groupIndex);  
                                    if(rs.next())
                                    {
                                        groupName = rs.getString(1);            
                                        rs.close();
                                    }

                                    // All four lookups share this statement, and it is closed once
                                    // they finish, before the insert.
                                    selectStmt.close();
                                    String tempUserIndexStr = String.valueOf(userIndex); 
                                    String tempGroupIndexStr = String.valueOf(groupIndex);
                                    // The row holds the action id, the fixed value 6, the request
                                    // text, the caller's index, two NULLs, 'P' and the current
                                    // time. After one more NULL come the user index, user name,
                                    // group index, group name and two more NULLs.
                                    pmtInsertPDBMakerChkr = con.prepareStatement("INSERT INTO PDBMakerCheckerInfo VALUES (?, 6, ?, ?, NULL, NULL,'P',now(), NULL, ?, ?, ?, ?, ?, ?)");
                                    pmtInsertPDBMakerChkr.setInt(1,actionID);
                                    String transXML = XMLObjectParser.toString();
                                    // Only the request text from the first "<NGO" onward is
                                    // stored; without that marker, substring throws and the request
                                    // fails.
                                    pmtInsertPDBMakerChkr.setString(2,transXML.substring(transXML.indexOf("<NGO")));
                                    pmtInsertPDBMakerChkr.setInt(3,tempUserIndex);
                                    if (!tempUserIndexStr.equalsIgnoreCase("" ))
                                        pmtInsertPDBMakerChkr.setString(4,tempUserIndexStr);
                                    else
                                        pmtInsertPDBMakerChkr.setNull(4,java.sql.Types.VARCHAR);
                                    if(!userName.equalsIgnoreCase(""))
                                        pmtInsertPDBMakerChkr.setString(5,userName);
                                    else
                                        pmtInsertPDBMakerChkr.setNull(5,java.sql.Types.VARCHAR);
                                    if (!tempGroupIndexStr.equalsIgnoreCase(""))
                                        pmtInsertPDBMakerChkr.setString(6,tempGroupIndexStr);
                                    else
                                        pmtInsertPDBMakerChkr.setNull(6,java.sql.Types.VARCHAR);
                                    if(!groupName.equalsIgnoreCase(""))
                                        pmtInsertPDBMakerChkr.setString(7,groupName);
                                    else
                                        pmtInsertPDBMakerChkr.setNull(7,java.sql.Types.VARCHAR);
                                    pmtInsertPDBMakerChkr.setNull(8,java.sql.Types.VARCHAR);
                                    pmtInsertPDBMakerChkr.setNull(9,java.sql.Types.VARCHAR);
                                    pmtInsertPDBMakerChkr.executeUpdate();
                                    pmtInsertPDBMakerChkr.close();

                                    // ActionId reaches the response only after the insert
                                    // succeeds. A failed insert throws instead.
                                    outputXmlBuff.append(XMLObjectGenerator.writeValueOf("ActionId", String.valueOf(actionID)));
                                    
                                }
                                 catch (Exception e)
                                 {
                                	 // A failure while recording the approval is logged and
                                	 // rethrown after the cleanup, so the request fails and the
                                	 // member removal is rolled back.
                                	 DatabaseTransactionServer.errorlog.debug("",e);
                                    if (rs != null)
                                        rs.close();
                                    selectStmt.close();
                                    throw e;
                                }
                	     }
                             /*******************MAKER CHECKER LOGIC ENDS HERE************/
                    }				
                }
            }
            outputXmlBuff.append(XMLObjectGenerator.closeOutputFile("NGODeleteMemberFromGroup"));            
            // The commit also covers the PDBMakerCheckerInfo row. A negative status rolls back the
            // removal.
            if(iStatus	>=	0)
            {
                con.commit();
            }	
            else
            {
                con.rollback();
            }	
       	}
        catch (SQLException exp)	
       	{
        	// A SQLException, including one rethrown from the maker-checker block, becomes code
        	// -1003 with the driver's message.
        	DatabaseTransactionServer.errorlog.debug("",exp);            
            exceptionCode	=	-1003;
            exceptionText	=	exp.getMessage();
       	}
        catch (NumberFormatException npe)	
		{
        	DatabaseTransactionServer.errorlog.debug("",npe);            
            exceptionCode	=	-1012;
		}	catch (NullPointerException nullExp)	{
			DatabaseTransactionServer.errorlog.debug("",nullExp);
            exceptionCode	=	-1001;
		}	
        catch (Exception exp)	
		{
        	DatabaseTransactionServer.errorlog.debug("",exp);
            exceptionCode	=	-1000;
            exceptionText	=	exp.toString();
		}	
        catch (Error err)	
		{
        	DatabaseTransactionServer.errorlog.debug("",err);
            exceptionCode	=	-1000;
            exceptionText	=	err.toString();
		}	
        finally	
		{
            // The statement is closed here on every path. A failure during this cleanup replaces
            // any earlier code with -1000.
            try	
			{
                con.rollback();
                if(deleteStmt != null)
                	deleteStmt.close();
			}
            catch (Exception err)	
			{
            	DatabaseTransactionServer.errorlog.debug("",err);
                exceptionCode	=	-1000;
                exceptionText	=	err.toString();
			}
            // A nonzero code means a catch ran and outputXmlBuff may still be null, so the method
            // throws instead of returning.
            if(exceptionCode	!=	0 )
            {
                throw new JTSException( exceptionCode, exceptionText );
            }
            else return outputXmlBuff.toString();
		}
	}
}
