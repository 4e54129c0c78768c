/*
 * Changes keyword authorization through the stored procedure PRTChangeKeyWordsAuth and returns its
 * status as XML. The request's Keyword and AuthorizationFlag values are paired into one delimited
 * string. That string is sent with a group index, an optional authorize-all flag and the pair
 * count. A negative status adds an Error element, and any nonzero status or caught exception is
 * thrown as JTSException from the finally block.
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

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class NGOAuthorizeKeyword extends NGOServerInterface {

	public String execute(Connection con, XMLParser xmlParserInput, XMLGenerator xmlGeneratorOutput)
																   		 throws JTSException{

		StringBuffer outputXml = null;
		CallableStatement cstmt = null;
		int mainCode = 0;
		String subCode = null;
		int groupIndex;

		try{
			xmlParserInput.getValueOf("CabinetName");
                    	int userDBID = Integer.parseInt(xmlParserInput.getValueOf("UserDBId"));
			String temp = xmlParserInput.getValueOf("AuthorizeAllFlag");
			// Only the first character of AuthorizeAllFlag is used. An empty value becomes char 0,
			// which is bound as SQL NULL in parameter 6, and an empty GroupIndex is sent as 0.
			char authFlag = (temp.equals(""))?(char)0:temp.charAt(0);
			temp = xmlParserInput.getValueOf("GroupIndex");
			groupIndex = (temp.equals(""))?0:Integer.parseInt(temp);
			String keywords;
			int keywordsCount = xmlParserInput.getNoOfFields("Keyword");

			cstmt = con.prepareCall("{call PRTChangeKeyWordsAuth(?,?,?,?,?,?,?)}");
			cstmt.setInt(1,userDBID);
			cstmt.setString(2,DatabaseTransactionServer.hostName);
			cstmt.setInt(3,groupIndex);

			// Pairs the nth Keyword with the nth AuthorizationFlag by advancing both tag cursors
			// together. Keywords k1 and k2 with flags f1 and f2 give k1 Char255 f1 Char252 k2
			// Char255 f2 Char252.
			if(keywordsCount > 0){
				keywords = xmlParserInput.getFirstValueOf("Keyword");
				keywords += JTSConstant.Char255;
				keywords += xmlParserInput.getFirstValueOf("AuthorizationFlag");
				keywords += JTSConstant.Char252;

				for(int i=1;i<keywordsCount;i++){
					keywords += xmlParserInput.getNextValueOf("Keyword");
					keywords += JTSConstant.Char255;
					keywords += xmlParserInput.getNextValueOf("AuthorizationFlag");
					keywords += JTSConstant.Char252;
				}
			}
			else
				keywords = null;

			cstmt.setString(4,keywords);

			// The count sent is the number of Keyword elements, or NULL when there are none,
			// matching the NULL keywords string.
			if(keywordsCount > 0) cstmt.setInt(5,keywordsCount);			
			else cstmt.setNull(5,java.sql.Types.INTEGER);

			if(authFlag != (char)0) cstmt.setString(6,String.valueOf(authFlag));
			else cstmt.setNull(6,java.sql.Types.CHAR);

			cstmt.registerOutParameter(7,java.sql.Types.INTEGER);
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlParserInput.getValueOf("CabinetName")));
			cstmt.execute();
			mainCode = cstmt.getInt(7);

			outputXml = new StringBuffer(500);
			outputXml.append(xmlGeneratorOutput.createOutputFile("NGOAuthorizeKeyword"));
			outputXml.append(xmlGeneratorOutput.writeValueOf("Status",String.valueOf(mainCode)));
			// Only a negative status gets an Error element. A positive status gets none, yet the
			// finally block still throws it.
			if(mainCode < 0) 
			outputXml.append(xmlGeneratorOutput.writeValueOf("Error",JTSDBError.getMessage(mainCode,con, userDBID)));
			outputXml.append(xmlGeneratorOutput.closeOutputFile("NGOAuthorizeKeyword"));

		}
		catch(SQLException e) {
             		DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1003;
			// SQL errors map to -1003, with the subCode taken from the SQLState text when the
			// vendor code is 0.
			if (e.getErrorCode()==0)
				subCode = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : " + e.getSQLState() + ")" ;
			else
				subCode = e.getMessage();
       	}
		catch(NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1012;
       	}
		catch(NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1001;
       	}
		catch(Exception e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1000;
			subCode = e.toString();
       	}
		catch(Error e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1000;
			subCode = e.toString();
		}
		finally{
			try{
				if(cstmt != null){
					cstmt.close();
					cstmt = null;
				}
			}
			catch(Exception e){}
			// Any nonzero code is thrown after the statement is closed, so outputXml is returned
			// only for status 0.
			if(mainCode != 0) 
			throw new JTSException(mainCode,subCode);
                }
            return(outputXml.toString());

	}

}
