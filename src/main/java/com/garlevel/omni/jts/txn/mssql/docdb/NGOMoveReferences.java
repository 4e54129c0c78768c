/*
 * Moves object references between folders by calling the PRTMoveReferenceList stored procedure and
 * turns its results into an XML response. execute reads the user id, source and destination
 * folders, object type and a list of ObjectIndex values from the request parser, binds them as ten
 * procedure parameters, and runs the call with a per-cabinet query timeout. The first result set
 * gives a status and an object count. When the status is not negative, a second result set is
 * written as document entries, or as folder reference entries when the object type is F or f.
 * Every caught exception is mapped to a numeric code and rethrown as JTSException after the
 * statement is closed.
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

public class NGOMoveReferences extends NGOServerInterface{

	public NGOMoveReferences(){
		
	}

	/**
	 * Every catch sets a non-zero errCode, so the finally block throws on any failure and the
	 * return is only reached once the whole response has been built.
	 */
	public String execute(Connection con,XMLParser objXMLParser, XMLGenerator objXMLGenerator)throws JTSException{

		CallableStatement objCallableStatement = null;
		int status = 0;
		StringBuffer strBuff = null;
		int errCode=0;
		String errMessage=null;
		int noOfObjects = 0;
		try{
			int loginIndex = Integer.parseInt(objXMLParser.getValueOf("UserDBId"));
			objXMLParser.getValueOf("CurrentDateTime");
			int sourceFolderIndex = Integer.parseInt(objXMLParser.getValueOf("SourceFolder"));
			int destFolderIndex = Integer.parseInt(objXMLParser.getValueOf("DestinationFolder"));
			// Only the first character of ObjectType is used; an empty value makes charAt throw,
			// which falls into the generic Exception handler with code -1000.
			char ObjectType = objXMLParser.getValueOf("ObjectType").charAt(0);
			objCallableStatement = con.prepareCall("exec PRTMoveReferenceList ?,?,?,?,?,?,?,?,?,?");
			objCallableStatement.setInt(1,loginIndex);
			objCallableStatement.setString(2,DatabaseTransactionServer.hostName);
			// Folder indexes of zero or below are sent as SQL NULL rather than as numbers.
			if(sourceFolderIndex > 0 ){
				objCallableStatement.setInt(3,sourceFolderIndex);
			}else{
					objCallableStatement.setNull(3,Types.INTEGER);
			}
			if(destFolderIndex > 0){
				objCallableStatement.setInt(4,destFolderIndex);
			}else{
				objCallableStatement.setNull(4,Types.INTEGER);
			}
			// The type is sent as the character followed by a space; a NUL character is sent as
			// SQL NULL instead.
			if(ObjectType != 0){
				objCallableStatement.setString(5,ObjectType +" ");
			}else{
				objCallableStatement.setNull(5,Types.CHAR);
			}

			// object indexes are packed into parameters 6 to 10, each chunk about 255 characters
			StringBuffer strBuffer = null;
			int index = 6;
			int noOfFields = objXMLParser.getNoOfFields("ObjectIndex");
			// The values form one parenthesised comma list, such as "(a,b,c)", split across
			// parameters; each new chunk starts with its comma, so joining the chunks in order
			// gives back the whole list.
			if (noOfFields > 0){
				strBuffer = new StringBuffer();
				strBuffer.append("(");
				strBuffer.append(objXMLParser.getFirstValueOf("ObjectIndex"));

				for(int i=1; i < noOfFields; i++){
					// The length check runs before appending, so a chunk is flushed only after it
					// reaches 255 characters and may pass that by one value; a 254-character chunk
					// takes ",12345" to reach 260, and the next value then triggers the flush.
					if ((strBuffer.toString().length() < 255))
					{
						strBuffer.append(",");
						strBuffer.append(objXMLParser.getNextValueOf("ObjectIndex"));
						
					}else{
						objCallableStatement.setString(index, strBuffer.toString());
						// At parameter 10 the loop stops taking values; after it, the closing
						// parenthesis is appended to that same chunk and parameter 10 is bound
						// again with it.
						if(index == 10){
							break;
						}
						index++;
						strBuffer = new StringBuffer();
						strBuffer.append(",");	
						strBuffer.append(objXMLParser.getNextValueOf("ObjectIndex"));
					}
				}
				// Closes the list in the last chunk and binds it, leaving index at the first
				// unbound parameter.
				strBuffer.append(")");
				objCallableStatement.setString(index,strBuffer.toString());
				index++;
			}
			// Each parameter from index up to 10 that got no chunk is bound as SQL NULL, including
			// all five when no ObjectIndex is given, so all ten parameters are set before the
			// call.
			if(index < 11){
				for(; index < 11; index++){
					objCallableStatement.setNull(index,Types.CHAR);
				}
			}
			objCallableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(objXMLParser.getValueOf("CabinetName")));
			objCallableStatement.execute();

			ResultSet rsReference  = objCallableStatement.getResultSet();
			status = 0;
			// Status and count come from the last row of the first result set; with no result set
			// or no rows they stay 0.
			if (rsReference != null)
			{
				while (rsReference.next()) 
				{

					status = rsReference.getInt(1);
					noOfObjects = rsReference.getInt(2);
				}
			}

			strBuff = new StringBuffer(500);
			strBuff.append(objXMLGenerator.createOutputFile("NGOMoveReferences"));
			strBuff.append(objXMLGenerator.writeValueOf("Status",String.valueOf(status)));
			// A negative status replaces the object list with an error text looked up for that
			// status, and no further result set is read.
			if(status < 0){
				strBuff.append(objXMLGenerator.writeValueOf("Error",JTSDBError.getMessage(status, con, loginIndex)));
			}else{
				strBuff.append(objXMLGenerator.writeValueOf("NoOfObjects",String.valueOf(noOfObjects)));
				if(ObjectType != 'F' && ObjectType != 'f'){
					// getMoreResults closes the first result set and moves to the list of affected
					// objects; if the procedure returns none, the response has no list element.
					if(objCallableStatement.getMoreResults()){
						ResultSet rs = objCallableStatement.getResultSet();
						String name = null;
						strBuff.append("<Documents>\n");
						while(rs.next()){
							strBuff.append("<Document>\n");
							strBuff.append(objXMLGenerator.writeValueOf("DocumentIndex",String.valueOf(rs.getInt(1))));
							// The version number is read as a float, so a version of 1 is written
							// as 1.0.
							strBuff.append(objXMLGenerator.writeValueOf("DocumentVersionNo",String.valueOf(rs.getFloat(2))));
							name = rs.getString(4);
							// wasNull is checked after each getString so trim is never called on a
							// NULL column; a NULL column reaches writeValueOf as null.
							strBuff.append(objXMLGenerator.writeValueOf("DocumentName",rs.wasNull() ? null : name.trim()));
							strBuff.append(objXMLGenerator.writeValueOf("OwnerIndex",String.valueOf(rs.getInt(5))));
							name = rs.getString(6);
							strBuff.append(objXMLGenerator.writeValueOf("CreationDateTime",rs.wasNull() ? null : name.trim()));
							name = rs.getString(7);
							strBuff.append(objXMLGenerator.writeValueOf("RevisedDateTime",rs.wasNull() ? null : name.trim()));
							name = rs.getString(8);
							strBuff.append(objXMLGenerator.writeValueOf("AccessDateTime",rs.wasNull() ? null : name.trim()));
							strBuff.append(objXMLGenerator.writeValueOf("DataDefIndex",String.valueOf(rs.getInt(9))));
							name = rs.getString(10);
							strBuff.append(objXMLGenerator.writeValueOf("VersionFlag",rs.wasNull() ? null : name.trim()));
							name = rs.getString(11);
							strBuff.append(objXMLGenerator.writeValueOf("DocumentType",rs.wasNull() ? null : name.trim()));
							strBuff.append(objXMLGenerator.writeValueOf("CreatedByApp",String.valueOf(rs.getInt(12))));
							name = rs.getString(13);
							// ISIndex joins columns 13 and 14 with "#"; a NULL column becomes the
							// text null through string concatenation, as in null#5.
							String isIndex = (rs.wasNull() ? null : name.trim()) + "#";
							name = rs.getString(14);
							strBuff.append(objXMLGenerator.writeValueOf("ISIndex",isIndex + (rs.wasNull() ? null : name.trim())));
							strBuff.append(objXMLGenerator.writeValueOf("NoOfPages",String.valueOf(rs.getInt(15))));
							strBuff.append(objXMLGenerator.writeValueOf("DocumentSize",String.valueOf(rs.getInt(16))));
							strBuff.append(objXMLGenerator.writeValueOf("FTSDocumentIndex",String.valueOf(rs.getInt(17))));
							name = rs.getString(18);
							strBuff.append(objXMLGenerator.writeValueOf("ODMADocumentIndex",rs.wasNull() ? null : name.trim()));
							name = rs.getString(19);
							strBuff.append(objXMLGenerator.writeValueOf("EnableLog",rs.wasNull() ? null : name.trim()));
							name = rs.getString(20);
							strBuff.append(objXMLGenerator.writeValueOf("DocumentLock",rs.wasNull() ? null : name.trim()));
							name = rs.getString(21);
							strBuff.append(objXMLGenerator.writeValueOf("Comment",rs.wasNull() ? null : name.trim()));
							name = rs.getString(22);
							strBuff.append(objXMLGenerator.writeValueOf("Author",rs.wasNull() ? null : name.trim()));
							name = rs.getString(25);
							strBuff.append(objXMLGenerator.writeValueOf("FTSFlag",rs.wasNull() ? null : name.trim()));
							name = rs.getString(26);
							strBuff.append(objXMLGenerator.writeValueOf("DocStatus",rs.wasNull() ? null : name.trim()));
							name = rs.getString(27);
							strBuff.append(objXMLGenerator.writeValueOf("ExpiryDateTime",rs.wasNull() ? null : name.trim()));
							name = rs.getString(28);
							strBuff.append(objXMLGenerator.writeValueOf("FinalizedFlag",rs.wasNull() ? null : name.trim()));
							name = rs.getString(29);
							strBuff.append(objXMLGenerator.writeValueOf("FinalizedDateTime",rs.wasNull() ? null : name.trim()));
							name = rs.getString(30);
							strBuff.append(objXMLGenerator.writeValueOf("CheckoutStatus",rs.wasNull() ? null : name.trim()));
							name = rs.getString(31);
							strBuff.append(objXMLGenerator.writeValueOf("UsefulInfo",rs.wasNull() ? null : name.trim()));
							name = rs.getString(32);
							strBuff.append(objXMLGenerator.writeValueOf("Location",rs.wasNull() ? null : name.trim()));
							strBuff.append(objXMLGenerator.writeValueOf("DocOrderNo",String.valueOf(rs.getInt(33))));
							name = rs.getString(34);
							strBuff.append(objXMLGenerator.writeValueOf("ReferenceFlag",rs.wasNull() ? null : name.trim()));
							name = rs.getString(35);
							strBuff.append(objXMLGenerator.writeValueOf("LoginUserRights",rs.wasNull() ? null : name.trim()));
							name = rs.getString(36);
							strBuff.append(objXMLGenerator.writeValueOf("Owner",rs.wasNull() ? null : name.trim()));
							name = rs.getString(38);
							strBuff.append(objXMLGenerator.writeValueOf("LockByUser",rs.wasNull() ? null : name.trim()));
							name = rs.getString(39);
							strBuff.append(objXMLGenerator.writeValueOf("FinalizedBy",rs.wasNull() ? null : name.trim()));
							name = rs.getString(40);
							strBuff.append(objXMLGenerator.writeValueOf("CheckoutBy",rs.wasNull() ? null : name.trim()));
							name = rs.getString(41);
							strBuff.append(objXMLGenerator.writeValueOf("CreatedByAppName",rs.wasNull() ? null : name.trim()));
							name = rs.getString(42);
							strBuff.append(objXMLGenerator.writeValueOf("DataDefName",rs.wasNull() ? null : name.trim()));
							strBuff.append("</Document>\n");
						}
						strBuff.append("</Documents>\n");
					}
				}else if(objCallableStatement.getMoreResults()){
					ResultSet rs = objCallableStatement.getResultSet();
					String name = null;
					strBuff.append("<FolderReferences>\n");
					while(rs.next()){
						strBuff.append("<Reference>\n");
						strBuff.append(objXMLGenerator.writeValueOf("FolderIndex",String.valueOf(rs.getInt(1))));
						name = rs.getString(2);
						strBuff.append(objXMLGenerator.writeValueOf("FolderName",rs.wasNull() ? null : name.trim()));
						name = rs.getString(3);
						strBuff.append(objXMLGenerator.writeValueOf("FileDatetime",rs.wasNull() ? null : name.trim()));
						name = rs.getString(4);
						strBuff.append(objXMLGenerator.writeValueOf("Rights",rs.wasNull() ? null : name.trim()));
						strBuff.append("</Reference>\n");
					}
					strBuff.append("</FolderReferences>\n");
				}
			}
			strBuff.append(objXMLGenerator.closeOutputFile("NGOMoveReferences"));
		}catch(SQLException e){
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1003;
			// With a vendor error code of 0 the message is looked up from the SQL state and the
			// state is appended; otherwise the driver's message is used.
			if(e.getErrorCode() == 0){
				errMessage = new JTSSQLError(e.getSQLState()).getMessage()+"(SQL State : "+e.getSQLState()+")";
			}else{
				errMessage = e.getMessage();
			}
		}
		catch(NumberFormatException e){
			DatabaseTransactionServer.errorlog.debug("",e);
			// Code -1012 covers non-numeric UserDBId or folder index values and is thrown with a
			// null message.
			errCode = -1012;
		}
		catch(NullPointerException e){
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1001;
		}
		catch(Exception e){
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1000;
			errMessage = e.toString();
		}
		catch(Error e){
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1000;
			errMessage = e.toString();
		}
		finally{
			// Closing the statement also releases its open result set; close failures are ignored
			// so that the mapped error, if any, is what the caller gets.
			try{
				if(objCallableStatement != null)
					objCallableStatement.close();
			}catch(Exception e){}
			if(errCode != 0)
				throw new JTSException(errCode,errMessage);
		}
		return strBuff.toString();
	}

}
