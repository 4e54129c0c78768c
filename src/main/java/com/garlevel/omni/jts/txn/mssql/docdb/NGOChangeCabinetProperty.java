/*
 * Reads optional cabinet settings from the request XML, passes them to the
 * PRTChangeCabinetProperty stored procedure, and turns the procedure's result sets into an XML
 * reply. Request values that are absent are bound as SQL NULL. The first result set carries the
 * status and the login user's details, and the second carries the cabinet's properties. The second
 * set is read only when the status is not negative. Any failure is logged, the statement is
 * closed, and the failure is rethrown as a JTSException with a numeric code.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOChangeCabinetProperty extends NGOServerInterface
{
	public NGOChangeCabinetProperty()
	{
		
	}
	
                                               
	public String execute(Connection con, XMLParser objParser, XMLGenerator objGenerator)
		throws JTSException
	{
		StringBuffer psTemp = null;
		CallableStatement cstmt = null;
		int lErrCode = 0,pnStatus =0;
		String lErrMsg = null;

		try
		{
			// UserDBId is required: an empty or non-numeric value throws NumberFormatException,
			// which is reported as -1012.
			int userdbid = Integer.parseInt(objParser.getValueOf("UserDBId"));
			
			String sS = null;
			
			// Each single-character flag uses char 0 to mean "not supplied". Only the first
			// character of the request value is kept, so "YES" sends 'Y'.
			char senableftsflag = (char) 0;
			sS = objParser.getValueOf("EnableFTSFlag");
			if (!sS.equals(""))
			{
				senableftsflag = sS.charAt(0);
			}
			String slocCabinetName = objParser.getValueOf("CabinetName");
			// -1 marks an absent security level, and only values of zero or more are bound below.
			int ssecuritylevel = -1;
			sS = objParser.getValueOf("SecurityLevel");
			if (!sS.equals(""))
			{
				ssecuritylevel =Integer.parseInt(sS);
			}
			char slocversionflag = (char) 0;
			sS = objParser.getValueOf("VersionFlag");
			if (!sS.equals(""))
			{
				slocversionflag= sS.charAt(0);						
			}
			// The volume index is bound only when it is greater than zero, so a supplied 0 is sent
			// as NULL, the same as an absent value.
			int slocImgVolIndex = -1;
			sS = objParser.getValueOf("ImageVolumeIndex");
			if (!sS.equals("")) 
			{
				slocImgVolIndex = Integer.parseInt(sS);
			}	
			String slocFTSDBPath = objParser.getValueOf("FTSDatabasePath"); 
			char scabinetlockflag = (char) 0;
			sS = objParser.getValueOf("CabinetLockFlag");
			if (!sS.equals(""))
			{
				scabinetlockflag = sS.charAt(0);
			}
			char sownerinheritanceflag = (char) 0;
			sS = objParser.getValueOf("OwnerInheritanceFlag");
			if (!sS.equals(""))
			{
				sownerinheritanceflag = sS.charAt(0);
			}
			
			
			// The ten placeholders are bound in order, and every one is set either to a value or
			// to NULL.
			cstmt = con.prepareCall("exec PRTChangeCabinetProperty ?,?,?,?,?,?,?,?,?,?");//10
			cstmt.setInt(1, userdbid);
			cstmt.setString(2, DatabaseTransactionServer.hostName);	
			if(slocCabinetName.equals(""))
			{
				cstmt.setNull(3,Types.CHAR);
			}
			else
			{
				cstmt.setString(3, slocCabinetName);
			}
			if(ssecuritylevel>= 0)
			{
				cstmt.setInt(4, ssecuritylevel);
			}
			else
			{
				cstmt.setNull(4,Types.INTEGER);
			}
			if(slocversionflag != (char) 0)
			{
				// Appending a space turns the char into a two-character string, so 'Y' is sent as
				// "Y ".
				cstmt.setString(5, slocversionflag + " ");
			}
			else
			{
				cstmt.setNull(5,Types.CHAR);
			}
			if(slocImgVolIndex > 0 )
			{
				cstmt.setInt(6, slocImgVolIndex);
			}
			else
			{
				cstmt.setNull(6,Types.INTEGER);
			}
			if(slocFTSDBPath.equals(""))
			{
				cstmt.setNull(7,Types.CHAR);
			}
			else
			{
				cstmt.setString(7, slocFTSDBPath);
			}
			if(scabinetlockflag != (char) 0)
			{
				cstmt.setString(8, scabinetlockflag + " ");
			}
			else
			{
				cstmt.setNull(8,Types.CHAR);
			}
			if(senableftsflag != (char) 0)
			{
				cstmt.setString(9, senableftsflag + " ");
			}
			else
			{
				cstmt.setNull(9,Types.CHAR);
			}
			if(sownerinheritanceflag != (char) 0)
			{
				cstmt.setString(10, sownerinheritanceflag + " ");
			}
			else
			{
				cstmt.setNull(10,Types.CHAR);
			}
			// The timeout is looked up by the cabinet name from the request, even when that name
			// is empty.
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(objParser.getValueOf("CabinetName")));
			cstmt.execute();
			
			String slocExtLinkedFolderFlag = null;
			String sParentFolderIndex = null;
			String sLinkedFolderIndex = null;
			
			//first record will be of status 
			ResultSet rs = cstmt.getResultSet();
			// Records whether the first set had a row. Without a row, pnStatus stays 0 and the
			// user columns are not read.
			boolean bStatusRow = false;
			if(rs!=null)
			{
				if(rs.next())
				{
				  bStatusRow = true;
				  pnStatus = rs.getInt(1);			
				}
			}
			
			psTemp = new StringBuffer(500);
			psTemp.append(objGenerator.createOutputFile("NGOChangeCabinetProperty"));
			psTemp.append(objGenerator.writeValueOf("Status", String.valueOf(pnStatus))); 
				
			// Handling for other errors here
			if (pnStatus < 0)
			{
				// A negative status is turned into a message through JTSDBError, and the cabinet
				// properties set is not read.
				psTemp.append(objGenerator.writeValueOf("Error", JTSDBError.getMessage(pnStatus, con, userdbid))); 
			}
			else
			{
				if (bStatusRow)
				{
					sS = rs.getString(2);
					// wasNull is checked after getString so that a SQL NULL is written as null
					// instead of being trimmed, which would throw.
					psTemp.append(objGenerator.writeValueOf("LoginUserRights", rs.wasNull() ? null : sS.trim())); 
					sS = rs.getString(3);
					psTemp.append(objGenerator.writeValueOf("LoginUserIndex", rs.wasNull() ? null : sS.trim())); 
					sS = rs.getString(4);
					psTemp.append(objGenerator.writeValueOf("LockByUser", rs.wasNull() ? null : sS.trim())); 
				}
				//second record will contain cabinet name and other properties 
				
				if(cstmt.getMoreResults())
				{
					rs = cstmt.getResultSet();
					if(rs.next())
					{
						sS = rs.getString(1);
						psTemp.append(objGenerator.writeValueOf("CabinetName", rs.wasNull() ? null : sS.trim())); 
						sS = rs.getString(2);
						psTemp.append(objGenerator.writeValueOf("CabinetType", rs.wasNull() ? null : sS.trim())); 
						sS = rs.getString(3);
						psTemp.append(objGenerator.writeValueOf("CreationDateTime", rs.wasNull() ? null : sS.trim())); 
						sS = rs.getString(4);
						psTemp.append(objGenerator.writeValueOf("VersionFlag", rs.wasNull() ? null : sS.trim())); 
						sS = rs.getString(5);
						psTemp.append(objGenerator.writeValueOf("SecurityLevel", rs.wasNull() ? null : sS.trim())); 
						sS = rs.getString(6);
						psTemp.append(objGenerator.writeValueOf("FTSDatabasePath", rs.wasNull() ? null : sS.trim())); 
						sS = rs.getString(7);
						psTemp.append(objGenerator.writeValueOf("CabinetLockFlag", rs.wasNull() ? null : sS.trim())); 
						
						// Column 8 of the second set is skipped, so the values written come from
						// columns 1 to 7, 9 and 10.
						sS = rs.getString(9);
						psTemp.append(objGenerator.writeValueOf("ImageVolumeIndex", rs.wasNull() ? null : sS.trim()));
						
						sS = rs.getString(10);
						psTemp.append(objGenerator.writeValueOf("OwnerInheritance", rs.wasNull() ? null : sS.trim()));
					}
				}
			}
			// rs may refer to either result set at this point, and only the one assigned last is
			// closed here.
			if (rs != null) rs.close();
			rs = null;
			psTemp.append(objGenerator.closeOutputFile("NGOChangeCabinetProperty"));
			sS = null;	
	    }
	    catch (SQLException e)
	    {
	    	DatabaseTransactionServer.errorlog.debug("", e);
	    	lErrCode = -1003;
	    	// An error code of 0 means the driver gave no vendor code, so the message is built
	    	// from the SQL state instead.
	    	if (e.getErrorCode() == 0)
	    	{
	    		JTSSQLError err = new JTSSQLError(e.getSQLState());
				lErrMsg = err.getMessage()+"(SQL State : "+e.getSQLState()+")";
	    	}
			else
			{
				lErrMsg = e.getMessage();	
			}
	    }
	    catch (NumberFormatException e)
	    {
			DatabaseTransactionServer.errorlog.debug("", e);
			// Covers a non-numeric UserDBId, SecurityLevel or ImageVolumeIndex, and no message is
			// set.
			lErrCode = -1012;
		}
	    catch (NullPointerException e)
	    {
			DatabaseTransactionServer.errorlog.debug("", e);
			lErrCode = -1001;
		}
	    catch (Exception e)
	    {
			DatabaseTransactionServer.errorlog.debug("", e);
			lErrCode = -1000;
			lErrMsg = e.toString();
		}
		catch (Error err)
		{
			DatabaseTransactionServer.errorlog.debug("", err);
			lErrCode = -1000;
			lErrMsg = err.toString();
		}
	    finally
		{
			// Closing is tried first and its failure is ignored, so the code recorded in the catch
			// blocks is the one thrown.
			try
			{				
				if (cstmt != null) cstmt.close();
			}
			catch (Exception ignoredException) { }
			if (lErrCode != 0)
				throw new JTSException(lErrCode, lErrMsg);
		}

		// Reached only when lErrCode is 0, which means psTemp was fully built.
		return psTemp.toString();
	}
}
