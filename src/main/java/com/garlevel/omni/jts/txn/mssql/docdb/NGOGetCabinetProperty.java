/*
 * Runs the PRTGetCabinetProperty procedure for the user database id and host name, and turns its
 * two result sets into one XML reply for NGOGetCabinetProperty. The first result set carries a
 * status code. When that code is not negative, the same row also carries the caller's rights, lock
 * and flag columns, which open a Cabinet element. The second result set is read only when the
 * final status is not negative, and it adds the cabinet's own attributes inside that same element
 * before it is closed. Failures are mapped to numeric error codes and raised as JTSException from
 * the finally block once the statement is closed.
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

/**
 * <p>
 * Cabinet's Property Retrieval
 * </p>
 */

public class NGOGetCabinetProperty extends NGOServerInterface{

	/**
	 * Constructs a NGOGetCabinetProperty object.
	 */

	public NGOGetCabinetProperty(){}

	/**
	 * Retrieve Cabinet's Property
	 * 
	 * @param  con the connection object.
	 * @param  xmlparser has the parsed XML document.
	 * @param  xmlgen used to create XML document.
	 * @return Information about Cabinet with Property.
	 */

	public String execute(Connection con, XMLParser xmlparser, XMLGenerator xmlgen) throws JTSException {

		// Stays null on any failure, but the finally block throws before the final return in that
		// case, so the null is never dereferenced.
		StringBuffer outputXml = null;
		CallableStatement stmt = null;
		ResultSet rs = null;
		// This message is carried into the JTSException; it stays null for number-format and
		// null-pointer failures.
		String mysqlerrormsg = null;
		int errorcode = 0;

		try{
			int         userdbid		= Integer.parseInt(xmlparser.getValueOf("UserDBId"));
			stmt	= con.prepareCall("exec PRTGetCabinetProperty ?,?");
			stmt.setInt(1, userdbid);
			stmt.setString(2, DatabaseTransactionServer.hostName);
			// The query timeout is looked up per cabinet name from the server properties.
			stmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlparser.getValueOf("CabinetName")));
			stmt.execute();
			// Defaults to 0, so a missing or empty first result set counts as success and the
			// second result set is still read.
			int maincode = 0;
			boolean cabinetOpen = false;
			String sCabinetID = "";
			outputXml =  new StringBuffer(500);
			outputXml.append(xmlgen.createOutputFile("NGOGetCabinetProperty"));
			rs = stmt.getResultSet();
			if(rs!=null){
				// Each row overwrites maincode and appends its own Status element, so after the
				// loop maincode holds the last row's code.
				while(rs.next()){
					maincode	= rs.getInt(1);
					outputXml.append(xmlgen.writeValueOf("Status", String.valueOf(maincode)));
					if(maincode >= 0){
						String tempLoginUserRights = rs.getString(2);
						// wasNull must directly follow the getString of the same column; SQL NULL
						// becomes an empty string, so trim runs only on real values.
						tempLoginUserRights = rs.wasNull() ? "" : tempLoginUserRights.trim();

						int tempLoginUserIndex = rs.getInt(3);

						String tempLockByUser = rs.getString(4);
						tempLockByUser = rs.wasNull() ? "" : tempLockByUser.trim();

						String tempPrivileges = rs.getString(5);
						tempPrivileges = rs.wasNull() ? "" : tempPrivileges.trim();

						String tempIsMakerCheckerEnabled = rs.getString(6);
						tempIsMakerCheckerEnabled = rs.wasNull() ? "" : tempIsMakerCheckerEnabled.trim();

						String tempEnableDDTFTS = rs.getString(7);
						tempEnableDDTFTS = rs.wasNull() ? "" : tempEnableDDTFTS.trim();

						outputXml.append("<Cabinet>\n");
						// Recorded so the closing tag is written after the second result set,
						// which nests the cabinet attributes inside this element.
						cabinetOpen = true;
						outputXml.append(xmlgen.writeValueOf("LoginUserRights", tempLoginUserRights));
						outputXml.append(xmlgen.writeValueOf("LoginUserIndex", String.valueOf(tempLoginUserIndex)));
						outputXml.append(xmlgen.writeValueOf("LockByUser", tempLockByUser));
						outputXml.append(xmlgen.writeValueOf("Privileges", tempPrivileges));
						outputXml.append(xmlgen.writeValueOf("IsMakerCheckerEnabled", tempIsMakerCheckerEnabled));
						outputXml.append(xmlgen.writeValueOf("EnableDDTFTS", tempEnableDDTFTS));

						String autoPassword = rs.getString(8);
						// Unlike the columns above, a NULL here stays null and is passed to
						// writeValueOf as is.
						autoPassword = rs.wasNull() ? null : autoPassword.trim();

						outputXml.append(xmlgen.writeValueOf("AutoPassword", autoPassword));
					}
				}
			}
			// A negative code, for example -50, is turned into text by JTSDBError using the
			// connection and user database id, and the second result set is skipped.
			if(maincode < 0){
				String error = JTSDBError.getMessage(maincode, con, userdbid);
				outputXml.append(xmlgen.writeValueOf("Error", error));
			}else{
				// getMoreResults advances to the procedure's next result; if there is none, no
				// cabinet attributes are written.
				if(stmt.getMoreResults()){
					rs = stmt.getResultSet();
					while(rs.next()){
						String tempCabinetName	= rs.getString(1);
						tempCabinetName			= rs.wasNull() ? null : tempCabinetName.trim();
						outputXml.append(xmlgen.writeValueOf("CabinetName", tempCabinetName));

						String tempCabinetType	= rs.getString(2);
						// Flag-like columns keep only their first character; SQL NULL becomes char
						// 0, which String.valueOf writes as a one-character string.
						char cabinetType		= (rs.wasNull()) ? (char)0 : tempCabinetType.charAt(0);
						outputXml.append(xmlgen.writeValueOf("CabinetType", String.valueOf(cabinetType)));

						String tempCreationDateTime	= rs.getString(3);
						tempCreationDateTime		= rs.wasNull() ? null : tempCreationDateTime.trim();
						outputXml.append(xmlgen.writeValueOf("CreationDateTime", tempCreationDateTime));

						String tempVersionFlag	= rs.getString(4);
						char versionFlag		= (rs.wasNull()) ? (char)0 : tempVersionFlag.charAt(0);
						outputXml.append(xmlgen.writeValueOf("VersionFlag", String.valueOf(versionFlag)));

						int securityLevel		= rs.getInt(5);
						outputXml.append(xmlgen.writeValueOf("SecurityLevel", String.valueOf(securityLevel)));

						String tempFTSDatabasePath	= rs.getString(6);
						tempFTSDatabasePath			= rs.wasNull() ? null : tempFTSDatabasePath.trim();
						outputXml.append(xmlgen.writeValueOf("FTSDatabasePath", tempFTSDatabasePath));

						String tempCabinetLockFlag	= rs.getString(7);
						char cabinetLockFlag		= (rs.wasNull()) ? (char)0 : tempCabinetLockFlag.charAt(0);
						outputXml.append(xmlgen.writeValueOf("CabinetLockFlag", String.valueOf(cabinetLockFlag)));

						// The image volume index is read from column 9; column 8 is not read here.
						int tempImageVolumeIndex	= rs.getInt(9);
						outputXml.append(xmlgen.writeValueOf("ImageVolumeIndex", String.valueOf(tempImageVolumeIndex)));

						String tempOwnerInheritance = rs.getString(10);
						char ownerInheritance		= (rs.wasNull()) ? (char)0 : tempOwnerInheritance.charAt(0);
						outputXml.append(xmlgen.writeValueOf("OwnerInheritance", String.valueOf(ownerInheritance)));
					}
				}
				if(cabinetOpen){
					outputXml.append("</Cabinet>\n");
				}
			}
			outputXml.append(xmlgen.closeOutputFile("NGOGetCabinetProperty"));
			// Closed and nulled here so that the finally block does not close it a second time.
			stmt.close();
			stmt = null;
		}catch(SQLException se){
			DatabaseTransactionServer.errorlog.debug("",se);
			errorcode = -1003;
			// With error code 0 the driver supplied no vendor code, so any message comes from
			// JTSSQLError plus the state in parentheses; a vendor code keeps the driver's own
			// message.
			if(se.getErrorCode() == 0){
				final String sqlstate = se.getSQLState();
				// only a lost connection gets a descriptive message
				if(sqlstate.equalsIgnoreCase("08S01")){
					mysqlerrormsg = (new JTSSQLError(se.getSQLState())).getMessage() +"(SQL State : "+se.getSQLState()+")";
				}
			}else{
				mysqlerrormsg = se.getMessage();
			}
		}catch(NumberFormatException nfe){
			DatabaseTransactionServer.errorlog.debug("",nfe);
			errorcode = -1012;
		}catch(NullPointerException npe){
			DatabaseTransactionServer.errorlog.debug("",npe);
			errorcode = -1001;
		}catch(Exception e){
			DatabaseTransactionServer.errorlog.debug("",e);
			errorcode = -1000;
			mysqlerrormsg = e.toString();
		}catch(Error e){
			DatabaseTransactionServer.errorlog.debug("",e);
			errorcode = -1000;
			mysqlerrormsg = e.toString();
		}finally{
			// Close failures are swallowed so they cannot replace the JTSException thrown below.
			try{
				if(stmt!=null){
					stmt.close();
					stmt = null;
				}
			}catch(Exception e){}
			// Because the throw happens in finally, XML is returned only when no handler above
			// ran.
			if(errorcode != 0){
				throw new JTSException(errorcode, mysqlerrormsg);
			}
		}
		return outputXml.toString();
	}
}
