/*
 * Creates a group through the PRTAddGroup stored procedure and returns its result as XML. The
 * license table is read first to decide whether maker-checker mode is on. Request values are
 * mapped onto twelve parameters, where an empty value becomes NULL and a one-character value is
 * padded. After the call, the first result set gives the status. In maker-checker mode, a second
 * result set gives action ids, and the request XML is stored against each of them. Otherwise that
 * second result set gives the new group's details.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGOAddGroup extends NGOServerInterface
{
	public String execute( Connection con, XMLParser xmlParser, XMLGenerator xmlGen ) throws JTSException
	{
		StringBuffer		buffer				= null;
		CallableStatement	oAddGroup			= null;
		int					errCode				= 0;
		String				errDescription		= null;
		
		// Set to 1 when the parent index is taken from the main group; it later decides whether
		// result column 11 is reported as MainGroupIndex or as ParentGroupIndex.
		int bShouldCreateParent = 0;
		// Variables for Maker Checker
		String sMakerCheckerFlag = "N";
		String sOperationXML = null;
		PreparedStatement pStmt = null;
		try
		{
			int userDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			// Any failure while reading the license flag is ignored, so the flag stays "N" and the
			// normal group output is produced.
			Statement stmt = con.createStatement();
			// query for finding whether maker checker is enabled in the license
			try 
			{
				ResultSet rs = stmt.executeQuery("SELECT IsMakerCheckerEnabled FROM PDBLicense");
				if(rs.next())
				{
					sMakerCheckerFlag = rs.getString(1).trim();
					rs.close();
				}
			}
			catch(Exception e){}
			stmt.close();
			
			// An empty LimitCount becomes 0 and is sent as NULL; a value outside the short range
			// throws NumberFormatException, reported as error -1012.
			String tempString = xmlParser.getValueOf("LimitCount");
			short sLimitCount = 0;
			if (tempString.equals(""))
				sLimitCount = 0;
			else
				sLimitCount = Short.parseShort(tempString);
			tempString = null;
		
			int iReuse = 0;
									
			oAddGroup = con.prepareCall("exec PRTAddGroup ?,?,?,?,?,?,?,?,?,?,?,?");
			oAddGroup.setInt(1, userDBId);
			oAddGroup.setString(2, DatabaseTransactionServer.hostName);
			tempString = xmlParser.getValueOf("MainGroupIndex");
			short sMainGroupIndex = 0;
			if (tempString.equals(""))
				sMainGroupIndex = 0;
			else
				sMainGroupIndex = Short.parseShort(tempString);
			
			String tempString1 = xmlParser.getValueOf("ParentGroupIndex");
			
			int iParentIndex = 0;
			if (tempString1.equals(""))
				iParentIndex = 0;
			else
				iParentIndex = Integer.parseInt(tempString1);
			
			// Without a parent group the main group is used as the parent
			if(sMainGroupIndex > 0 )
			{
				// With MainGroupIndex 5 and no parent, parameter 3 is 0, parameter 11 is 5 and the
				// flag is 1. With main 5 and parent 8, parameter 3 is 5 and parameter 11 is 8.
				// With no main group, parameter 3 is 0.
				if(iParentIndex == 0 )
				{
					bShouldCreateParent = 1;
					iParentIndex = sMainGroupIndex;
					oAddGroup.setShort(3, (short) 0);
				}
				else
				{
					oAddGroup.setShort(3, sMainGroupIndex);
				}	
			}				
			else
				oAddGroup.setShort(3, (short) 0);
			
			tempString = xmlParser.getValueOf("CreationDateTime");
			if (tempString.equals(""))
				oAddGroup.setNull(4, java.sql.Types.CHAR);
			else
				oAddGroup.setString(4, tempString);
			// An empty value is sent as NULL and a one-character value is padded with a space, so
			// "A" becomes "A "; Privileges, Comment and GroupType follow the same rule.
			tempString = xmlParser.getValueOf("GroupName");
			if (tempString.equals(""))
				oAddGroup.setNull(5, java.sql.Types.CHAR);
			else if(tempString.length() != 1)
				oAddGroup.setString(5, tempString);
			else
				oAddGroup.setString(5, tempString + " ");			
			tempString = xmlParser.getValueOf("ExpiryDateTime");
			if (tempString.equals(""))
				oAddGroup.setNull(6, java.sql.Types.CHAR);
			else
				oAddGroup.setString(6, tempString);
			tempString = xmlParser.getValueOf("Privileges");
			if (tempString.equals(""))
				oAddGroup.setNull(7, java.sql.Types.CHAR);
			else if(tempString.length() != 1)
				oAddGroup.setString(7, tempString);
			else
				oAddGroup.setString(7, tempString + " ");
			tempString = xmlParser.getValueOf("Comment");
			if (tempString.equals(""))
				oAddGroup.setNull(8, java.sql.Types.CHAR);
			else if(tempString.length() != 1)
				oAddGroup.setString(8, tempString);
			else
				oAddGroup.setString(8, tempString + " ");
			if (sLimitCount > 0)
				oAddGroup.setShort(9, sLimitCount);
			else
				oAddGroup.setNull(9, java.sql.Types.SMALLINT);
			tempString = xmlParser.getValueOf("GroupType");
			if (tempString.equals(""))
				oAddGroup.setNull(10, java.sql.Types.CHAR);
			else if(tempString.length() != 1)
				oAddGroup.setString(10, tempString);
			else	
				oAddGroup.setString(10, tempString + " ");
			// A parent index of 0 is sent as NULL.
			if (iParentIndex > 0)
				oAddGroup.setInt(11, iParentIndex);
			else
				oAddGroup.setNull(11, java.sql.Types.INTEGER);
			tempString = xmlParser.getValueOf("OwnerIndex");
			if (tempString.equals(""))
			{
				oAddGroup.setNull(12, java.sql.Types.INTEGER);
			}
			else
			{
				int iValue = Integer.parseInt(tempString);
				oAddGroup.setInt(12,iValue);
			}
			oAddGroup.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlParser.getValueOf("CabinetName")));
			int iStatus=0;
			oAddGroup.execute();
			// The status is column 1 of the last row of the first result set; if there is no
			// result set, it stays 0.
			ResultSet output= oAddGroup.getResultSet();
			if (output != null)
				while(output.next())
				{
					iStatus = output.getInt(1);
				}
			
			buffer = new StringBuffer(500);
			buffer.append( xmlGen.createOutputFile( "NGOAddGroup" ) );
			buffer.append( xmlGen.writeValueOf( "Status", String.valueOf( iStatus ) ) );
			if ( iStatus < 0 )
				buffer.append( xmlGen.writeValueOf( "Error", JTSDBError.getMessage( iStatus, con, userDBId ) ) );
			else 
			{
				// The second result set is read only when the status is not negative.
				if(oAddGroup.getMoreResults())
				{
					output = oAddGroup.getResultSet();
					while (output.next())
					{
						// Maker checker: store the operation XML against the returned action
						if(sMakerCheckerFlag.equalsIgnoreCase("Y"))
						{	
							// Each row adds an ActionId, and the request XML from its first "<NGO"
							// onward is stored for that action; failures of this update are
							// ignored, and no group details are written.
							int iActionId = output.getInt(1);
							buffer.append( xmlGen.writeValueOf( "ActionId", String.valueOf( iActionId ) ) );
							sOperationXML = xmlParser.toString();
							
							try
							{
								pStmt = con.prepareStatement("Update PDBMakerCheckerInfo SET OperationXML = ? WHERE ActionId = ?");
								pStmt.setString(1,sOperationXML.substring(sOperationXML.indexOf("<NGO")));
								pStmt.setInt(2,iActionId);																
								pStmt.executeUpdate();
								pStmt.close();
							}
							catch(Exception e)
							{
							}
						}
						else
						{
							// Column 1 is the group index, column 2 the main group as a short kept
							// in tempString1, columns 3 to 10 the other fields, and column 11 a
							// group index.
							tempString = output.getString(1);
							buffer.append( xmlGen.writeValueOf( "GroupIndex", output.wasNull()?null:tempString.trim() ) );
							tempString1 = String.valueOf( output.getShort(2) );
							tempString = output.getString(3);
							buffer.append( xmlGen.writeValueOf( "GroupName", output.wasNull()?null:tempString.trim() ) );
							tempString = output.getString(4);
							buffer.append( xmlGen.writeValueOf( "CreationDateTime", output.wasNull()?null:tempString.trim() ) );
							tempString = output.getString(5);
							buffer.append( xmlGen.writeValueOf( "ExpiryDateTime", output.wasNull()?null:tempString.trim() ) );
							tempString = output.getString(6);
				            buffer.append( xmlGen.writeValueOf( "Privileges", output.wasNull()?null:tempString.trim() ) );
				            tempString = output.getString(7);
							buffer.append( xmlGen.writeValueOf( "OwnerIndex", output.wasNull()?null:tempString.trim() ) );
							tempString = output.getString(8);
							buffer.append( xmlGen.writeValueOf( "Comment", output.wasNull()?null:tempString.trim() ) );
							tempString = output.getString(9);
							buffer.append( xmlGen.writeValueOf( "GroupType", output.wasNull()?null:tempString.trim() ) );
							tempString = output.getString(10);
							buffer.append( xmlGen.writeValueOf( "OwnerName", output.wasNull()?null:tempString.trim() ) );
							tempString = output.getString(11);
							// When the parent came from the main group, column 11 is reported as
							// MainGroupIndex and no ParentGroupIndex is written; otherwise column
							// 2 is MainGroupIndex and column 11 is ParentGroupIndex.
							if(bShouldCreateParent == 1)
							{
								buffer.append(xmlGen.writeValueOf("MainGroupIndex", output.wasNull()?null:tempString.trim()));
							}
							else
							{
								buffer.append(xmlGen.writeValueOf("MainGroupIndex", tempString1));
								buffer.append(xmlGen.writeValueOf("ParentGroupIndex", output.wasNull()?null:tempString.trim()));
							}
						}	
					}	
				}						
			}
			// Only the last result set read is closed here.
			if (output != null)
				output.close();
			output = null;
			buffer.append( xmlGen.closeOutputFile( "NGOAddGroup" ) );
		}
				
		catch ( SQLException se )
		{			
			DatabaseTransactionServer.errorlog.debug("",se);
			errCode = -1003;
			// Unlike a non-zero code, any SQLException with driver code 0 is described from its
			// SQL state.
			if(se.getErrorCode() == 0 )
				errDescription = new JTSSQLError( se.getSQLState() ).getMessage() + "(SQL State : "+ se.getSQLState()+")";
			else
				errDescription = se.getMessage();
		}		
		catch ( NumberFormatException nfe )
		{
			DatabaseTransactionServer.errorlog.debug("",nfe);
			errCode = -1012; 
		}
		catch ( NullPointerException npe )
		{
			DatabaseTransactionServer.errorlog.debug("",npe);
			errCode = -1001; 
		}			
		catch ( Exception e )
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1000; 
			errDescription = e.toString();
		}			
		catch ( Error err )
		{
			errCode = -1000; 
			errDescription = err.toString();
		}			
		finally
		{
			try
			{
				if ( oAddGroup != null )
				{
					oAddGroup.close();
					oAddGroup = null;
				}
				// pStmt is normally closed inside the loop already; it is closed here as well for
				// the case where an update threw before its own close.
				if ( pStmt != null )
				{
					pStmt.close();
					pStmt = null;
				}				
			}
			catch( Exception e ) {}
			
			// A non-zero code from any catch block is thrown as a JTSException, so the return is
			// reached only on success.
			if ( errCode != 0 )
				throw new JTSException( errCode, errDescription );
		}	
		return ( buffer.toString() );
	}			
}
