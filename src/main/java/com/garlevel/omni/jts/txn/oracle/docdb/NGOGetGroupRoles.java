/*
 * Runs the PRTGetGroupRoles stored procedure to list, one page at a time, either the roles of a
 * group or the groups linked to another object, and returns the result as XML. Request fields are
 * parsed with defaults, the page size is clamped to the server batch size, and empty values are
 * bound as SQL NULL. After execution, the status and the fetched and total counts are written. The
 * ref cursor rows then go under RoleInfo or GroupInfo, depending on ObjectType. Each failure is
 * logged, mapped to a code and thrown as a JTSException once the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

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

public class NGOGetGroupRoles extends NGOServerInterface {

	public String execute(Connection con, XMLParser objXMLParser, XMLGenerator objXMLGen) throws JTSException {

		CallableStatement cstmt = null;
		StringBuffer ipbuffer = null;
		int nError = 0;
		String oError = null;
		ResultSet rs = null;
		String sTemp = null;


		try {
			int nUserDBId = 0;


			sTemp = objXMLParser.getValueOf("UserDBId");
			nUserDBId = (sTemp.equals("")) ? 0 : Integer.parseInt(sTemp);

			short nObjectIndex = 0;
			sTemp = objXMLParser.getValueOf("ObjectIndex");
			// ObjectIndex is parsed as a short, so values outside -32768..32767 throw
			// NumberFormatException and are reported as -1012.
			nObjectIndex = (sTemp.equals("")) ? 0 : Short.parseShort(sTemp);

			String sObjectType = null;
			// The type is trimmed and upper-cased, so "g" and " G " select the same output branch
			// as "G"; an empty type is later sent as NULL.
			sObjectType = objXMLParser.getValueOf("ObjectType").trim().toUpperCase();

			short nPrevIndex = 0;
			sTemp = objXMLParser.getValueOf("PrevIndex");
			nPrevIndex = (sTemp.equals("")) ? 0 : Short.parseShort(sTemp);

			String sPrevName = null;
			sPrevName = objXMLParser.getValueOf("PreviousName");

			short nOrderBy = 0;
			sTemp = objXMLParser.getValueOf("OrderBy");
			nOrderBy = (sTemp.equals("")) ? (short) 1 : Short.parseShort(sTemp);

			char cSortOrder = '0';
			sTemp = objXMLParser.getValueOf("SortOrder");
			cSortOrder = (sTemp.equals("")) ? 'A' : sTemp.charAt(0);

			short nNoOfRecordsToFetch = 0;
			sTemp = objXMLParser.getValueOf("NoOfRecordsToFetch");
			nNoOfRecordsToFetch = (sTemp.equals("")) ? 0 : Short.parseShort(sTemp);

			// With a batch size of 100, a request for 500 or for -5 becomes 100. A request for 0
			// stays 0 and is sent as NULL.
			if (nNoOfRecordsToFetch > ServerProperty.getReference().getBatchSize() || nNoOfRecordsToFetch < 0) {
				nNoOfRecordsToFetch = (short)ServerProperty.getReference().getBatchSize();
			}
			// Parameters 1 to 9 are inputs, 10 to 12 are the status and the two counts, and 13 is
			// the result cursor.
			cstmt = con.prepareCall("{call PRTGetGroupRoles(?,?,?,?,?,?,?,?,?,?,?,?,?)}");

			cstmt.setInt(1, nUserDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);

			// Only a positive ObjectIndex is sent; 0 or less becomes NULL.
			if (nObjectIndex > 0){
				cstmt.setShort(3, nObjectIndex);
			}else{
				cstmt.setNull(3,java.sql.Types.SMALLINT);
			}
			if (!(sObjectType.equals(""))){
				cstmt.setString(4, sObjectType);
			}else{
				cstmt.setNull(4,java.sql.Types.VARCHAR);
			}
			if (nPrevIndex >= 0){
				cstmt.setShort(5, nPrevIndex);
			}else{
				cstmt.setNull(5,java.sql.Types.SMALLINT);
			}
			// An empty PreviousName is sent as NULL, as is an empty ObjectType above.
			if (!(sPrevName.equals(""))){
				cstmt.setString(6, sPrevName);
			}else{
				cstmt.setNull(6,java.sql.Types.VARCHAR);
			}

			cstmt.setShort(7, nOrderBy);

			cstmt.setString(8, String.valueOf(cSortOrder));

			if (nNoOfRecordsToFetch > 0){
				cstmt.setShort(9, nNoOfRecordsToFetch);
			}else{
				cstmt.setNull(9,java.sql.Types.SMALLINT);
			}
			cstmt.registerOutParameter(10, java.sql.Types.INTEGER);
			cstmt.registerOutParameter(11, java.sql.Types.INTEGER);
			cstmt.registerOutParameter(12, java.sql.Types.INTEGER);
			// Oracle ref cursor
			cstmt.registerOutParameter(13, oracle.jdbc.OracleTypes.CURSOR);

			cstmt.setFetchSize(50);
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(objXMLParser.getValueOf("CabinetName")));

			cstmt.execute();
			rs = null;

			ipbuffer = new StringBuffer(500);
			ipbuffer.append(objXMLGen.createOutputFile("NGOGetGroupRoles"));

			//Fetch the Return Value
			int nStatus = cstmt.getInt(10);
			ipbuffer.append(
					objXMLGen.writeValueOf("Status", String.valueOf(nStatus)));


			// A negative status gets an Error element from JTSDBError, and the cursor is not read.
			if (nStatus< 0) {
				ipbuffer.append(objXMLGen.writeValueOf("Error", JTSDBError.getMessage(nStatus, con, nUserDBId)));

			}else{

				// The counts come from output parameters 11 and 12 and are written before the
				// list.
				ipbuffer.append(
						objXMLGen.writeValueOf("NoOfRecordsFetched", String.valueOf(cstmt.getShort(11))));
				ipbuffer.append(
						objXMLGen.writeValueOf("TotalNoOfRecords", String.valueOf(cstmt.getInt(12))));
				rs = (ResultSet)cstmt.getObject(13);

				if (rs != null){

					// Type "G" writes each row as a Role with RoleId, RoleName and GroupRoleId;
					// any other type writes Group elements with GroupId, GroupName and
					// GroupRoleId. All values are trimmed, and NULL gives an empty element.
					if (sObjectType.equalsIgnoreCase("G")){
						ipbuffer.append("\n<RoleInfo>\n");
						while(rs.next()){

							ipbuffer.append("<Role>");
							sTemp = rs.getString(1);
							ipbuffer.append(objXMLGen.writeValueOf("RoleId", rs.wasNull()?null:sTemp.trim()));

							sTemp = rs.getString(2);
							ipbuffer.append(objXMLGen.writeValueOf("RoleName", rs.wasNull()?null:sTemp.trim()));

							sTemp = rs.getString(3);
							ipbuffer.append(objXMLGen.writeValueOf("GroupRoleId", rs.wasNull()?null:sTemp.trim()));
							ipbuffer.append("</Role>\n");
						}
						ipbuffer.append("</RoleInfo>\n");
					}
					else{
						ipbuffer.append("\n<GroupInfo>\n");
						while(rs.next()){

							ipbuffer.append("<Group>");
							sTemp = rs.getString(1);
							ipbuffer.append(objXMLGen.writeValueOf("GroupId", rs.wasNull()?null:sTemp.trim()));

							sTemp = rs.getString(2);
							ipbuffer.append(objXMLGen.writeValueOf("GroupName", rs.wasNull()?null:sTemp.trim()));

							sTemp = rs.getString(3);
							ipbuffer.append(objXMLGen.writeValueOf("GroupRoleId", rs.wasNull()?null:sTemp.trim()));
							ipbuffer.append("</Group>\n");
						}
						ipbuffer.append("</GroupInfo>\n");

					}

					rs.close();

				}
			}

			if (rs != null){
				rs.close();
				rs = null;
			}

			ipbuffer.append(objXMLGen.closeOutputFile("NGOGetGroupRoles"));
			rs = null;


		} catch (SQLException e) {
			// Each catch logs the throwable to errorlog before recording its code.
			DatabaseTransactionServer.errorlog.debug("",e);
			nError = -1003;	//Set the error Code

			// For an error code of 0, the message is built from the SQL state through JTSSQLError,
			// with the state appended.
			if (e.getErrorCode() == 0) {
				oError = (new JTSSQLError(e.getSQLState())).getMessage() 
				+ "(SQL State : " + e.getSQLState() +")";
			} else {
				oError = e.getMessage();
			}
		} catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			nError = -1012;
		} catch (NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("",npe);
			nError = -1001;
		} catch(Exception e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			nError = -1000;
			oError = e.toString();
		} catch(Error e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			nError = -1000;
			oError = e.toString();
		} finally {
			try {
				if (cstmt != null) {
					cstmt.close();
					cstmt = null;
				}
			} catch(Exception ignored) {}
			// The statement is closed before any error is thrown; the XML is returned only when no
			// catch set nError.
			if (nError != 0){
				throw new JTSException(nError, oError);
			}
		}
		return ipbuffer.toString();
	}
}
