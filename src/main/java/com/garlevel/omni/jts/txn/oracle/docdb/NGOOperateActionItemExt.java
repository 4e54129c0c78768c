/*
 * Reads an action-item request from the parsed input XML, binds it to the stored procedure
 * PRTOperateActionItemExt, runs it, and builds the reply XML from its status, the resulting
 * document index and the cursors it returns. Fields of type T are held back from the procedure and
 * written afterwards, one UPDATE per field, into the DDT_ table of the given data definition. An
 * old-rights block read from two cursors can be spliced into those field values. When
 * DeleteAllReferences is Y, the SystemRights block is cut out of the field values and replayed:
 * access types are restored, then rights are grouped per object and passed to SetACL before a
 * commit.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class NGOOperateActionItemExt extends NGOServerInterface {

	/**
	 * Every empty input element is sent as SQL NULL. Any failure is logged and rethrown as
	 * JTSException: -1003 for SQL errors, -1012 for a bad number, -1001 for a null, and -1000
	 * otherwise. The finally block closes cstmt and pstmt.
	 */
	public String execute(Connection con, XMLParser inputXML,
			XMLGenerator outputXML) throws JTSException {
		// statusOst holds the procedure status from out parameter 26. l and mCount are reused as
		// counters by several sections, and l is also reused as an XML position later.
		int errcode = 0, mCount, l, statusOst;
		int dataDefIndex = 0, documentIndex = 0;
		String errStr = null;
		Hashtable hashtable = null;
		// sbKwd collects keyword fields as alternating id and value tokens, each ended by Char255.
		// sb is rebuilt for each request string and finally holds the reply.
		StringBuffer sb = null, sbKwd = new StringBuffer(100), sbSystemRights = null, sbRightsBlock = null;
		String key, value;
		CallableStatement cstmt = null;
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		try {
			// Parameter positions do not follow input order. 26 to 30, 32 and 33 are outputs; the
			// Untouched flags use 36 to 38 and 42, the Completed flags use 39 to 41 and 43.
			cstmt = con
					.prepareCall("{call PRTOperateActionItemExt"
							+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");

			// An empty or non-numeric UserDBId fails parseInt, which ends in error -1012.
			int userId = Integer.parseInt(inputXML.getValueOf("UserDBId"));
			cstmt.setInt(1, userId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);
			String currentDateTime = inputXML.getValueOf("CurrentDateTime");
			if (currentDateTime.equals(""))
				cstmt.setNull(3, java.sql.Types.CHAR);
			else
				cstmt.setString(3, currentDateTime);
			String docName = inputXML.getValueOf("DocumentName");
			if (docName.equals(""))
				cstmt.setNull(4, java.sql.Types.CHAR);
			else
				cstmt.setString(4, docName);
			String strdocumentIndex = inputXML.getValueOf("DocumentIndex");
			// documentIndex stays 0 when absent. On success it is replaced from out parameter 27
			// before the keyword updates use it.
			documentIndex = (strdocumentIndex.equals("")? 0: Integer.parseInt(strdocumentIndex));
			if (strdocumentIndex.equals(""))
				cstmt.setNull(5, java.sql.Types.INTEGER);
			else
				cstmt.setInt(5, Integer.parseInt(strdocumentIndex));
			String docType = inputXML.getValueOf("DocumentType");
			if (docType.equals(""))
				cstmt.setNull(6, java.sql.Types.CHAR);
			else
				cstmt.setString(6, docType);
			String fromUserId = inputXML.getValueOf("FromUser");
			// A FromUser of "0" is sent as NULL, the same as an empty value; ToUser below follows
			// the same rule.
			int fromUser = (fromUserId.equals("") ? 0 : Integer.parseInt(fromUserId));
			if (fromUser != 0)
				cstmt.setInt(7, fromUser);
			else
				cstmt.setNull(7, java.sql.Types.INTEGER);
			String toUserId = inputXML.getValueOf("ToUser");
			int toUser = (toUserId.equals("") ? 0 : Integer.parseInt(toUserId));
			if (toUser != 0)
				cstmt.setInt(8, toUser);
			else
				cstmt.setNull(8, java.sql.Types.INTEGER);
			String rightsMgmtFlag = inputXML.getValueOf("RightFlag");
			if (rightsMgmtFlag.equals(""))
				cstmt.setNull(9, java.sql.Types.CHAR);
			else
				cstmt.setString(9, rightsMgmtFlag);

			// CC values are joined with a trailing comma, so CC 5 and 7 give "5,7,".
			mCount = inputXML.getNoOfFields("CC");
			if (mCount > 0) {
				sb = new StringBuffer(100);
				l = mCount;
				while (l-- > 0) {
					sb.append(inputXML.getNextValueOf("CC"));
					sb.append(",");
				}
				cstmt.setString(10, (sb.toString()));
			} else
				cstmt.setNull(10, java.sql.Types.CHAR);

			// Each attachment becomes ObjectType#ObjectIndex plus a comma, for example
			// "D#12,F#3,". start moves to the end of each Attachment so the next search finds the
			// following one.
			int start = inputXML.getStartIndex("Attachments", 0, 0);
			int stop = inputXML.getEndIndex("Attachments", 0, 0);

			mCount = inputXML.getNoOfFields("Attachment", start, stop);
			// attachmentExist is one of the conditions for reading the rights cursors after the
			// call.
			boolean attachmentExist = false;
			int t = 0;
			if (mCount > 0) {
				attachmentExist = true;
				sb = new StringBuffer(100);
				l = mCount;
				while (l-- > 0) {
					t = inputXML.getStartIndex("Attachment", start, stop);
					int p = inputXML.getEndIndex("Attachment", t, stop);
					sb.append(inputXML.getValueOf("ObjectType", t, p));
					sb.append("#");
					sb.append(inputXML.getValueOf("ObjectIndex", t, p));
					sb.append(",");
					start = p;
				}
				cstmt.setString(11, (sb.toString()));
			} else
				cstmt.setNull(11, java.sql.Types.CHAR);
			String strdataDefIndex = inputXML.getValueOf("DataDefIndex");
			// DataDefIndex has no empty-value branch, so an empty value fails parseInt with -1012.
			dataDefIndex = Integer.parseInt(strdataDefIndex);
			cstmt.setInt(12, dataDefIndex);
			start = inputXML.getStartIndex("DataDefinition", 0, 0);
			stop = inputXML.getEndIndex("DataDefinition", 0, 0);

			// The field count goes to parameter 13, and the encoded field list is streamed as
			// parameter 14.
			int mCount2 = inputXML.getNoOfFields("Field", start, stop);

			int k = 0, p;
			key = null;
			value = null;

			if (mCount2 > 0) {
				cstmt.setInt(13, mCount2);
				l = mCount2;
				sb = new StringBuffer(100);
				while (l-- > 0) {
					k = inputXML.getStartIndex("Field", start, stop);
					p = inputXML.getEndIndex("Field", k, stop);
					key = inputXML.getValueOf("IndexId", k, p);
					// An IndexId of -1 discards everything built so far, sends Char22 alone and
					// ends the loop. Keyword pairs gathered before it stay in sbKwd.
					if (key.equals("-1")) {
						sb.setLength(0);
						sb.append(JTSConstant.Char22);
						break;
					}
					// Each field is encoded as id, Char255, value, Char252. For example, id 4 with
					// value " abc " becomes "4"+Char255+"abc"+Char252.
					sb.append(key);
					sb.append(JTSConstant.Char255);
					key = inputXML.getValueOf("IndexType", k, p);
					// In the procedure stream a keyword field's value is replaced by a single
					// space.
					if (key.equalsIgnoreCase("T")) {
						// keyword fields are written separately after the procedure call
						sb.append(" ");
						sb.append(JTSConstant.Char252);
						sbKwd.append(inputXML.getValueOf("IndexId", k, p));
						sbKwd.append(JTSConstant.Char255);
						sbKwd.append(inputXML.getValueOf("IndexValue", k, p)
								.trim());
						sbKwd.append(JTSConstant.Char255);
					} else {
						key = inputXML.getValueOf("IndexValue", k, p);
						sb.append(key.trim());
						sb.append(JTSConstant.Char252);
					}
					start = p;
				}
				cstmt.setCharacterStream(14, new StringReader(sb.toString()),
						sb.length());
			} else {
				cstmt.setNull(13, java.sql.Types.INTEGER);
				cstmt.setNull(14, java.sql.Types.CHAR);
			}

			String folderIndex = inputXML.getValueOf("FolderIndex");
			if (folderIndex.equals(""))
				cstmt.setNull(15, java.sql.Types.INTEGER);
			else
				cstmt.setInt(15, Integer.parseInt(folderIndex));
			String strDeleteAllRef = inputXML.getValueOf("DeleteAllReferences");
			if (strDeleteAllRef.equals(""))
				cstmt.setNull(16, java.sql.Types.CHAR);
			else
				cstmt.setString(16, strDeleteAllRef);
			// The Untouched section exists only when its start index is before its end index.
			// Otherwise all eight of its parameters are sent as NULL.
			k = inputXML.getStartIndex("Untouched", 0, 0);
			p = inputXML.getEndIndex("Untouched", 0, 0);

			String strVal = null;
			if (k < p) {
				strVal = inputXML.getValueOf("ReminderIndex", k, p);
				if (strVal.equals(""))
					cstmt.setNull(17, java.sql.Types.INTEGER);
				else
					cstmt.setInt(17, Integer.parseInt(strVal));
				strVal = inputXML.getValueOf("UserToBeReminded", k, p);
				if (strVal.equals(""))
					cstmt.setNull(18, java.sql.Types.INTEGER);
				else
					cstmt.setInt(18, Integer.parseInt(strVal));
				strVal = inputXML.getValueOf("ReminderDateTime", k, p);
				if (strVal.equals(""))
					cstmt.setNull(19, java.sql.Types.CHAR);
				else
					cstmt.setString(19, strVal);
				strVal = inputXML.getValueOf("Message", k, p);
				if (strVal.equals(""))
					cstmt.setNull(20, java.sql.Types.CHAR);
				else
					cstmt.setString(20, strVal);
				strVal = inputXML.getValueOf("MailFlag", k, p);
				if (strVal.equals(""))
					cstmt.setNull(36, java.sql.Types.CHAR);
				else
					cstmt.setString(36, strVal);
				strVal = inputXML.getValueOf("FaxFlag", k, p);
				if (strVal.equals(""))
					cstmt.setNull(37, java.sql.Types.CHAR);
				else
					cstmt.setString(37, strVal);
				strVal = inputXML.getValueOf("ReminderType", k, p);
				if (strVal.equals(""))
					cstmt.setNull(38, java.sql.Types.CHAR);
				else
					cstmt.setString(38, strVal);
				strVal = inputXML.getValueOf("InformMode", k, p);
				if (strVal.equals(""))
					cstmt.setNull(42, java.sql.Types.CHAR);
				else
					cstmt.setString(42, strVal);
			} else {
				cstmt.setNull(17, java.sql.Types.INTEGER);
				cstmt.setNull(18, java.sql.Types.INTEGER);
				cstmt.setNull(19, java.sql.Types.CHAR);
				cstmt.setNull(20, java.sql.Types.CHAR);
				cstmt.setNull(36, java.sql.Types.CHAR);
				cstmt.setNull(37, java.sql.Types.CHAR);
				cstmt.setNull(38, java.sql.Types.CHAR);
				cstmt.setNull(42, java.sql.Types.CHAR);
			}
			// The Completed section is read with the same layout as Untouched but binds parameters
			// 21 to 24 and 39 to 41 and 43.
			k = inputXML.getStartIndex("Completed", 0, 0);
			p = inputXML.getEndIndex("Completed", 0, 0);

			if (k < p) {
				strVal = inputXML.getValueOf("ReminderIndex", k, p);
				if (strVal.equals(""))
					cstmt.setNull(21, java.sql.Types.INTEGER);
				else
					cstmt.setInt(21, Integer.parseInt(strVal));
				strVal = inputXML.getValueOf("UserToBeReminded", k, p);
				if (strVal.equals(""))
					cstmt.setNull(22, java.sql.Types.INTEGER);
				else
					cstmt.setInt(22, Integer.parseInt(strVal));
				strVal = inputXML.getValueOf("ReminderDateTime", k, p);
				if (strVal.equals(""))
					cstmt.setNull(23, java.sql.Types.CHAR);
				else
					cstmt.setString(23, strVal);
				strVal = inputXML.getValueOf("Message", k, p);
				if (strVal.equals(""))
					cstmt.setNull(24, java.sql.Types.CHAR);
				else
					cstmt.setString(24, strVal);
				strVal = inputXML.getValueOf("MailFlag", k, p);
				if (strVal.equals(""))
					cstmt.setNull(39, java.sql.Types.CHAR);
				else
					cstmt.setString(39, strVal);
				strVal = inputXML.getValueOf("FaxFlag", k, p);
				if (strVal.equals(""))
					cstmt.setNull(40, java.sql.Types.CHAR);
				else
					cstmt.setString(40, strVal);
				strVal = inputXML.getValueOf("ReminderType", k, p);
				if (strVal.equals(""))
					cstmt.setNull(41, java.sql.Types.CHAR);
				else
					cstmt.setString(41, strVal);
				strVal = inputXML.getValueOf("InformMode", k, p);
				if (strVal.equals(""))
					cstmt.setNull(43, java.sql.Types.CHAR);
				else
					cstmt.setString(43, strVal);
			} else {
				cstmt.setNull(21, java.sql.Types.INTEGER);
				cstmt.setNull(22, java.sql.Types.INTEGER);
				cstmt.setNull(23, java.sql.Types.CHAR);
				cstmt.setNull(24, java.sql.Types.CHAR);
				cstmt.setNull(39, java.sql.Types.CHAR);
				cstmt.setNull(40, java.sql.Types.CHAR);
				cstmt.setNull(41, java.sql.Types.CHAR);
				cstmt.setNull(43, java.sql.Types.CHAR);
			}
			String actionGroupId = inputXML.getValueOf("ActionGroupId");
			if (actionGroupId.equals(""))
				cstmt.setNull(25, java.sql.Types.INTEGER);
			else
				cstmt.setInt(25, Integer.parseInt(actionGroupId));
			String actionType = inputXML.getValueOf("ActionType");
			if (actionType.equals(""))
				cstmt.setNull(31, java.sql.Types.CHAR);
			else
				cstmt.setString(31, actionType);
			String trackNumber = inputXML.getValueOf("TrackNumber");
			if (trackNumber.equals(""))
				cstmt.setNull(34, java.sql.Types.CHAR);
			else
				cstmt.setString(34, trackNumber);
			String coordinator = inputXML.getValueOf("Coordinator");
			if (coordinator.equals(""))
				cstmt.setNull(35, java.sql.Types.CHAR);
			else
				cstmt.setString(35, coordinator);
			// Parameters 26 and 27 return the status and the document index. The five cursor
			// outputs are read only after a non-negative status.
			cstmt.registerOutParameter(26, java.sql.Types.INTEGER);
			cstmt.registerOutParameter(27, java.sql.Types.INTEGER);
			cstmt.registerOutParameter(28, oracle.jdbc.OracleTypes.CURSOR);
			cstmt.registerOutParameter(29, oracle.jdbc.OracleTypes.CURSOR);
			cstmt.registerOutParameter(30, oracle.jdbc.OracleTypes.CURSOR);
			cstmt.registerOutParameter(32, oracle.jdbc.OracleTypes.CURSOR);
			cstmt.registerOutParameter(33, oracle.jdbc.OracleTypes.CURSOR);

			// The timeout comes from server properties for the named cabinet.
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(
					inputXML.getValueOf("CabinetName")));
			cstmt.execute();

			boolean ownerRights = false;
			// RightFlag Y, in any case, enables owner rights, which is a condition for reading
			// cursors 32 and 33.
			if (rightsMgmtFlag.equalsIgnoreCase("Y"))
				ownerRights = true;
			sb = new StringBuffer(500);
			statusOst = cstmt.getInt(26);
			sb.append(outputXML.createOutputFile("NGOOperateActionItemExt"));
			sb.append(outputXML.writeValueOf("Status", String.valueOf(statusOst)));
			// A negative status writes only Status and the database error message. No other
			// elements are written before the reply is closed.
			if (statusOst < 0)
				sb.append(outputXML.writeValueOf("Error", JTSDBError.getMessage(statusOst, con, userId)));
			else {
				documentIndex = cstmt.getInt(27);
				sb.append(outputXML.writeValueOf("DocumentIndex", String.valueOf(documentIndex)));
				sb.append("<DataDefinition>\n");
				sb.append(outputXML.writeValueOf("DataDefIndex",String.valueOf(dataDefIndex)));
				sb.append("<Fields>\n");
				String temp = null;
				k = 0;
				l = sb.length();
				// Cursor 28 describes the data definition's fields in columns 3 to 9. String
				// columns that are SQL NULL are written as null through wasNull.
				rs = (ResultSet) cstmt.getObject(28);
				while (rs.next() == true) {
					sb.append("<Field>\n");
					sb.append(outputXML.writeValueOf("IndexId", String.valueOf(rs.getInt(3))));
					temp = rs.getString(4);
					sb.append(outputXML.writeValueOf("Indexname",(rs.wasNull() ? null : temp.trim())));
					temp = rs.getString(5);
					sb.append(outputXML.writeValueOf("IndexType",(rs.wasNull() ? null : temp.trim())));
					sb.append(outputXML.writeValueOf("IndexLength",String.valueOf(rs.getInt(6))));
					sb.append(outputXML.writeValueOf("IndexAttribute",String.valueOf(rs.getInt(7))));
					temp = rs.getString(8);
					sb.append(outputXML.writeValueOf("UserUpdatable",(rs.wasNull() ? null : temp.trim())));
					temp = rs.getString(9);
					sb.append(outputXML.writeValueOf("Pickable",(rs.wasNull() ? null : temp.trim())));
					sb.append("</Field>\n");

				}
				rs.close();
				sb.append("</Fields>\n");
				sb.append("</DataDefinition>\n");
				temp = null;
				// Cursors 29 and 30 list reminders as flat sequences of elements, with no wrapper
				// element per reminder.
				rs = (ResultSet) cstmt.getObject(29);
				sb.append("<Untouched>\n");
				while (rs.next() == true) {
					sb.append(outputXML.writeValueOf("ReminderIndex",String.valueOf(rs.getInt(1))));
					sb.append(outputXML.writeValueOf("UsertoBeReminded",String.valueOf(rs.getInt(2))));
					temp = rs.getString(3);
					sb.append(outputXML.writeValueOf("ReminderDateTime",(rs.wasNull() ? null : temp.trim())));
					temp = rs.getString(4);
					sb.append(outputXML.writeValueOf("Message",(rs.wasNull() ? null : temp.trim())));

				}
				rs.close();
				sb.append("</Untouched>\n");
				rs = (ResultSet) cstmt.getObject(30);
				sb.append("<Completed>\n");
				while (rs.next() == true) {
					sb.append(outputXML.writeValueOf("ReminderIndex",String.valueOf(rs.getInt(1))));
					sb.append(outputXML.writeValueOf("UsertoBeReminded",String.valueOf(rs.getInt(2))));
					temp = rs.getString(3);
					sb.append(outputXML.writeValueOf("ReminderDateTime",(rs.wasNull() ? null : temp.trim())));
					temp = rs.getString(4);
					sb.append(outputXML.writeValueOf("Message",(rs.wasNull() ? null : temp.trim())));

				}
				rs.close();
				sb.append("</Completed>\n");
				
				// sbSystemRights stays empty unless owner rights are on, DeleteAllReferences is
				// not Y and attachments were sent.
				sbSystemRights = new StringBuffer(500);
				if(ownerRights && (!strDeleteAllRef.equalsIgnoreCase("Y")) && attachmentExist) {
					rs = (ResultSet)cstmt.getObject(32);	                    
					while(rs.next()) {
						sbSystemRights.append("<AccessType>");
						sbSystemRights.append(outputXML.writeValueOf("ObjectType", rs.getString(1)));	                 
						sbSystemRights.append(outputXML.writeValueOf("ObjectIndex", String.valueOf(rs.getInt(2))));
						sbSystemRights.append(outputXML.writeValueOf("OldAccessType", rs.getString(3)));
						sbSystemRights.append("</AccessType>");
					}
					rs.close();
					rs = (ResultSet)cstmt.getObject(33);
					while(rs.next()) {
						sbSystemRights.append("<Right>");
						sbSystemRights.append(outputXML.writeValueOf("ObjectType", rs.getString(1)));	                 
						sbSystemRights.append(outputXML.writeValueOf("ObjectIndex", String.valueOf(rs.getInt(2))));
						sbSystemRights.append(outputXML.writeValueOf("UserIndex", String.valueOf(rs.getInt(3))));
						temp = rs.getString(4);
						// A NULL old right is recorded as "D".
						sbSystemRights.append(outputXML.writeValueOf("OldRights", (rs.wasNull() ? "D" : temp.trim())));
						sbSystemRights.append("</Right>");
					}
					rs.close();
				}
				if (!sbKwd.equals("")) {
					// Tokens alternate field id and value in the order sbKwd was built, so each
					// pass reads two tokens.
					StringTokenizer strTokn = new StringTokenizer(sbKwd.toString(), JTSConstant.Char255);
					StringBuffer sbField = new StringBuffer(50);
					StringBuffer sbKwdField = new StringBuffer(50);
					sbRightsBlock = new StringBuffer(200);
					String systemRightsBlock = null;
					// sbField keeps the prefix "Update DDT_<dataDefIndex> Set Field_" and is cut
					// back to prefixLen on every pass.
					sbField.append("Update DDT_");
					sbKwdField.append("Select Field_");
					sbField.append(dataDefIndex);
					sbField.append(" Set Field_");
					int prefixLen = sbField.length();
					while (strTokn.hasMoreTokens()) {
						sbField.setLength(prefixLen);
						key = strTokn.nextToken();
						// the field id becomes part of a column name, so only a number is accepted
						int fieldId = Integer.parseInt(key);
						sbField.append(fieldId);
						sbKwdField.append(fieldId);
						sbKwdField.append(" From DDT_");
						sbKwdField.append(dataDefIndex);
						// For example, dataDefIndex 7, field 3 and document 55 give "Update DDT_7
						// Set Field_3 = ? Where FoldDocFlag = 'D' and FoldDocIndex = 55".
						sbField.append(" = ? Where FoldDocFlag = 'D' and FoldDocIndex = ");
						sbKwdField.append(" Where FoldDocFlag = 'D' and FoldDocIndex = ");
						sbField.append(documentIndex);
						sbKwdField.append(documentIndex);
						value = strTokn.nextToken();
						if(!sbSystemRights.toString().equals("")) {
							int st;
							// If the value already has a SystemRights tag, matched in any case,
							// the old rights go just after that opening tag. Otherwise a new block
							// is appended.
							if(value.toUpperCase().indexOf("<SYSTEMRIGHTS>") >= 0) {
								st = value.toUpperCase().indexOf("<SYSTEMRIGHTS>") + new String("<SYSTEMRIGHTS>").length();
								value = value.substring(0, st) + sbSystemRights.toString() + value.substring(st);
							}else {
								value += "<SystemRights>\n" + sbSystemRights.toString() + "\n</SystemRights>";
							}
						}	                    		
						// The SystemRights block is cut out of the value and kept in sbRightsBlock
						// for the replay below. A value without the block makes substring throw,
						// which is caught, leaving the value and sbRightsBlock unchanged. When
						// several values carry a block, the last one wins.
						if (strDeleteAllRef.equalsIgnoreCase("Y")) {
							try {
								int st = value.toUpperCase().indexOf("<SYSTEMRIGHTS>");
								int end = value.toUpperCase().indexOf("</SYSTEMRIGHTS>") + new String("</SYSTEMRIGHTS>").length();
								systemRightsBlock = value.substring(st, end);
								sbRightsBlock = new StringBuffer(systemRightsBlock);
								value = value.substring(0, st) + value.substring(end);
							}catch(Exception e) {
								// value carries no system rights block
							}
						}
						// One statement is prepared and closed per field. pstmt is nulled so the
						// finally block does not close it again.
						pstmt = con.prepareStatement(sbField.toString());
						pstmt.setCharacterStream(1, new StringReader(value), value.length());
						pstmt.execute();
						pstmt.close();
						pstmt = null;
					}
				}
				if (strDeleteAllRef.equalsIgnoreCase("Y")) {
					// The parser is repointed at the saved rights block, so all later reads of
					// inputXML see only that block.
					inputXML.setInputXML(sbRightsBlock.toString());                    
					k = inputXML.getNoOfFields("AccessType");
					int j = 0;
					while(k-- > 0) {
						// j moves to the end of each AccessType so the next search starts after
						// it. ObjectType R updates Pdbdocument and any other type updates
						// Pdbfolder.
						l = inputXML.getStartIndex("AccessType", j, 0);
						j = inputXML.getEndIndex("AccessType", l, 0);
						if(inputXML.getValueOf("ObjectType",l, j).equalsIgnoreCase("R")) {
							pstmt = con.prepareStatement("Update Pdbdocument Set Accesstype = ? Where Documentindex = ? ");
						}else {
							pstmt = con.prepareStatement("Update Pdbfolder Set Accesstype = ? Where Folderindex = ? ");
						}
						pstmt.setString(1, inputXML.getValueOf("OldAccessType",l, j));
						pstmt.setString(2, inputXML.getValueOf("ObjectIndex",l, j));
						pstmt.execute();
						pstmt.close();						
						pstmt = null;
					}
					k = inputXML.getNoOfFields("Right");
					l = 0;
					int m = 0;
					if (k > 0) {
						hashtable = new Hashtable(k);
						strVal = "";
						while (k-- > 0) {
							l = inputXML.getStartIndex("Right", m, 0);
							m = inputXML.getEndIndex("Right", l, 0);
							// Rights are grouped by ObjectType#ObjectIndex, and each user adds
							// "U", Char255, user, Char255, old rights, Char252. For example, two
							// Right entries for R#9 become one string sent in a single SetACL
							// call.
							key = inputXML.getValueOf("ObjectType", l, m) + "#" + inputXML.getValueOf("ObjectIndex", l, m);
							strVal = (String) hashtable.get(key);
							if (strVal != null) {
								strVal += "U" + JTSConstant.Char255 + 
										  inputXML.getValueOf("UserIndex", l, m) + JTSConstant.Char255 + 
										  inputXML.getValueOf("OldRights", l, m) + JTSConstant.Char252;
							} else {
								strVal  = "U" + JTSConstant.Char255 + 
										  inputXML.getValueOf("UserIndex", l, m) + JTSConstant.Char255 + 
										  inputXML.getValueOf("OldRights", l, m) + JTSConstant.Char252;
							}
							hashtable.put(key, strVal);
						}
						// The procedure statement is closed before cstmt is reused for SetACL, and
						// the finally block then closes the SetACL statement.
						if (cstmt != null) {
							cstmt.close();
							cstmt = null;
						}
						cstmt = con.prepareCall("{call SetACL(?,?,?,?,?,?,?,?)}");
						Enumeration enu = hashtable.keys();
						while (enu.hasMoreElements()) {
							key = (String) enu.nextElement();
							StringTokenizer sdata = new StringTokenizer(key, "#");
							// Every SetACL call uses the fixed arguments 1, 0, "N" and "D". The
							// object type and index are split back out of the grouping key.
							cstmt.setInt(1, 1);
							cstmt.setInt(2, 0);
							cstmt.setString(3, sdata.nextToken());
							cstmt.setInt(4, Integer.parseInt(sdata.nextToken()));
							value = (String) hashtable.get(key);
							cstmt.setCharacterStream(5, new StringReader(value), value.length());
							cstmt.setString(6, "N");
							cstmt.setString(7, "D");
							cstmt.registerOutParameter(8, java.sql.Types.INTEGER);
							cstmt.setQueryTimeout(180);
							cstmt.execute();
						}
						// The commit is issued only on this path, after every object's SetACL
						// call.
						con.commit();
					}
					
				}
			}
			// The reply is closed for both a negative and a non-negative status.
			sb.append(outputXML.closeOutputFile("NGOOperateActionItemExt"));

		} catch (SQLException sqlEx) {
			DatabaseTransactionServer.errorlog.debug("", sqlEx);
			// Only the SQL and general handlers set errStr. The number-format and null handlers
			// pass just their code.
			errcode = -1003;
			errStr = sqlEx.getMessage();
		} catch (NumberFormatException nfe) {
			DatabaseTransactionServer.errorlog.debug("", nfe);
			errcode = -1012;
		} catch (NullPointerException nullExe) {
			DatabaseTransactionServer.errorlog.debug("", nullExe);
			errcode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errcode = -1000;
			errStr = e.toString();
		} catch (Error er) {
			DatabaseTransactionServer.errorlog.debug("", er);
			errcode = -1000;
			errStr = er.toString();
		} finally {
			try {
				if (cstmt != null)
					cstmt.close();
			} catch (Exception e) {
			}
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
			}
			// The exception is thrown from finally after both statements are closed, so cleanup
			// always runs first.
			if (errcode != 0)
				throw new JTSException(errcode, errStr);

		}

		// The reply is returned only when no error code was set.
		return sb.toString();
	}

}
