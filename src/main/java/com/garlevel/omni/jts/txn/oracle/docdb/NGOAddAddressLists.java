/*
 * Creates address lists by flattening every AddressListMembers block of the request into one
 * delimited string, which is passed with the user id and host name to PRTAddAddressLists. On a
 * non-negative status, the procedure's cursor of list index and name pairs is written back as
 * AddressList elements; a negative status adds an error message instead. Exceptions are mapped to
 * numeric codes and rethrown as JTSException.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleTypes;

public class NGOAddAddressLists extends NGOServerInterface{
	public String execute(Connection con,XMLParser xmlObj, XMLGenerator generator) throws JTSException{ 
		StringBuffer strmsgBfr=null;
		CallableStatement calstmt=null;
		int errCode = 0;
		String errDesc = null;
		try {
			int resStatus;
			int liUserId 				= Integer.parseInt(xmlObj.getValueOf("UserDBId"));
			int liNoOfAddrLists			= xmlObj.getNoOfFields("AddressListMembers");	
			calstmt = con.prepareCall("{call PRTAddAddressLists(?,?,?,?,?)}");
			calstmt.setInt(1, liUserId);
			calstmt.setString(2, DatabaseTransactionServer.hostName);
			int tempStIdx = 0;
			int tempEndIdx = 0;
			strmsgBfr=new StringBuffer(255);
			for(int i=0;i<liNoOfAddrLists;i++){ 
				// Searching from the previous block's end index moves each iteration on to the
				// next AddressListMembers block, and the start index then limits the first-value
				// lookups to that block.
				tempStIdx = xmlObj.getStartIndex("AddressListMembers", tempEndIdx, 0);
				tempEndIdx = xmlObj.getEndIndex("AddressListMembers", tempStIdx, 0);
				// Each list is encoded as ListIndex, Char255, ListName, Char248, then its member
				// triples (each ObjectType, Char255, ObjectIndex, Char255, ObjectName, Char252),
				// and finally Char246 to close the list.
				strmsgBfr.append(xmlObj.getFirstValueOf("ListIndex",tempStIdx));
				strmsgBfr.append(JTSConstant.Char255);
				strmsgBfr.append(xmlObj.getFirstValueOf("ListName",tempStIdx));
				strmsgBfr.append(JTSConstant.Char248);
				// The number of User fields inside the block sets how many member triples are
				// written: the first comes from getFirstValueOf at the block start, and the
				// remaining count minus one come from getNextValueOf, which continues from the
				// parser's last position.
				int nUsrCount = xmlObj.getNoOfFields("User", tempStIdx, tempEndIdx);
				if(nUsrCount > 0){
				strmsgBfr.append(xmlObj.getFirstValueOf("ObjectType",tempStIdx));
				strmsgBfr.append(JTSConstant.Char255);
				strmsgBfr.append(xmlObj.getFirstValueOf("ObjectIndex",tempStIdx));
				strmsgBfr.append(JTSConstant.Char255);
				strmsgBfr.append(xmlObj.getFirstValueOf("ObjectName",tempStIdx));
				strmsgBfr.append(JTSConstant.Char252);
				}
				for(int n=0 ; n < nUsrCount-1 ; n++ ){ 
					strmsgBfr.append(xmlObj.getNextValueOf("ObjectType"));
					strmsgBfr.append(JTSConstant.Char255);
					strmsgBfr.append(xmlObj.getNextValueOf("ObjectIndex"));
					strmsgBfr.append(JTSConstant.Char255);
					strmsgBfr.append(xmlObj.getNextValueOf("ObjectName"));
					strmsgBfr.append(JTSConstant.Char252);
				}
					strmsgBfr.append(JTSConstant.Char246);
			}
			// The buffer is empty only when the request has no AddressListMembers blocks, in which
			// case parameter 3 is sent as SQL NULL.
			if(strmsgBfr.length() == 0)
				calstmt.setNull(3,Types.LONGVARCHAR);
			else
				calstmt.setCharacterStream(3,new StringReader(strmsgBfr.toString()),strmsgBfr.toString().length());
			calstmt.registerOutParameter(4,Types.INTEGER);
			calstmt.registerOutParameter(5,OracleTypes.CURSOR);
			calstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlObj.getValueOf("CabinetName")));
			calstmt.execute();
			// The buffer is replaced here so the same variable holds the response XML.
			strmsgBfr=new StringBuffer(500); 
			strmsgBfr.append(generator.createOutputFile("NGOAddAddressLists"));
			resStatus = calstmt.getInt(4);
			strmsgBfr.append(generator.writeValueOf("Status",String.valueOf(resStatus)));//status
			if(resStatus < 0)
				strmsgBfr.append(generator.writeValueOf("Error",JTSDBError.getMessage(resStatus, con, liUserId)));
			// Each cursor row becomes an AddressList element with its integer list index and name.
			if(resStatus >= 0){
				ResultSet rscur = (ResultSet)calstmt.getObject(5);
				strmsgBfr.append("<AddressLists>\n");
				while (rscur.next()){
					strmsgBfr.append("<AddressList>\n");
					strmsgBfr.append(generator.writeValueOf("ListIndex",String.valueOf(rscur.getInt(1))));
					strmsgBfr.append(generator.writeValueOf("ListName",rscur.getString(2)));
					strmsgBfr.append("</AddressList>\n");
				}
				rscur.close();
				strmsgBfr.append("</AddressLists>\n");
			}
			strmsgBfr.append(generator.closeOutputFile("NGOAddAddressLists"));
			// Closing and nulling the statement here makes the finally block skip it.
			calstmt.close();
			calstmt=null;
		}
		catch(SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1003;
			// With no vendor error code, only SQL state 08S01 gets a description from JTSSQLError;
			// other states leave the description null.
			if(e.getErrorCode() == 0) {
				if (e.getSQLState().equalsIgnoreCase("08S01")) 
					errDesc = (new JTSSQLError(e.getSQLState())).getMessage() + "(SQL State : " + e.getSQLState() + ")";
			} else {
				errDesc = e.getMessage();
			}
		}
		catch (NumberFormatException nfe) {
			errCode = -1012;
		} catch (NullPointerException npe) {
			errCode = -1001;
		} catch (Exception ex) {
			errCode = -1000;
			errDesc = ex.toString();
		} catch (Error er) {
			errCode = -1000;
			errDesc = er.toString();
		} finally {
			try{
				if(calstmt != null) {
					calstmt.close();
					calstmt = null;
				}
			}catch(Exception sqle){}
			if (errCode != 0) 
				throw new JTSException(errCode, errDesc);
		}
		return strmsgBfr.toString();
	}
}
