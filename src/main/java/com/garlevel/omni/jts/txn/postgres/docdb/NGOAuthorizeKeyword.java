/*
 * Reads a user id, group index, repeated Keyword/AuthorizationFlag pairs and an authorize-all flag
 * from the parsed request, and passes them in one call to the database function
 * PRTChangeKeyWordsAuth. The status that function returns is wrapped in an NGOAuthorizeKeyword
 * output document. The work is committed only when that status is zero or more, and rolled back
 * otherwise. Any caught failure becomes a negative code thrown as JTSException from the finally
 * block.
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
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOAuthorizeKeyword extends NGOServerInterface
{
	public String execute(Connection con,XMLParser parser, XMLGenerator gen) throws JTSException
	{
		StringBuffer opBuf = null;
		String value = "";
		PreparedStatement pstmt = null;
		int status = -1;
		int errCode = 0;
		String errMsg = null;
		ResultSet rset = null;
		
		try{
			pstmt = con.prepareStatement(" select PRTChangeKeyWordsAuth(?,?,?,?,?,?)");
			
			// Autocommit is turned off so the function's changes can be committed or rolled back
			// according to the status it returns.
			con.setAutoCommit(false);
			
			pstmt.setInt   (1,Integer.parseInt(parser.getValueOf("UserDBId")));
			pstmt.setString(2,DatabaseTransactionServer.hostName);
			value = parser.getValueOf("GroupIndex");
			// An empty GroupIndex is sent as 0.
			pstmt.setInt   (3,Integer.parseInt((value.equals("")?"0":value)));
			
			int noOfFields = parser.getNoOfFields("Keyword");

            if(noOfFields>0){

				// Keyword/flag pairs: fields separated by Char255, records by Char252
				String strTemp = "";

                value = parser.getFirstValueOf("Keyword");
				strTemp += value+JTSConstant.Char255;

				value = parser.getFirstValueOf("AuthorizationFlag");
				strTemp += value+JTSConstant.Char252;

				// Starts at 1 because the first pair was read with getFirstValueOf; keywords A and
				// B with flags Y and N give A Char255 Y Char252 B Char255 N Char252.
				for(int j=1;j<noOfFields;j++){
					value = parser.getNextValueOf("Keyword");
					strTemp += value+JTSConstant.Char255;

					value = parser.getNextValueOf("AuthorizationFlag");
					strTemp += value+JTSConstant.Char252;
				}

				pstmt.setString(4,strTemp);
				pstmt.setInt    (5,noOfFields);
            }else{
                  // With no keywords, the packed string is sent as SQL null and the count as 0.
                  pstmt.setNull(4,Types.CHAR);
                  pstmt.setInt    (5,noOfFields);
            }
			value = parser.getValueOf("AuthorizeAllFlag");
			// An empty AuthorizeAllFlag is sent as SQL null.
			if(value.equals("") )
			     pstmt.setNull(6,Types.CHAR);
			else
				 pstmt.setString(6,value);
	
			pstmt.execute();
			rset = null;
			status = -1;
			opBuf = new StringBuffer(500);
			opBuf.append(gen.createOutputFile("NGOAuthorizeKeyword"));
		    rset = pstmt.getResultSet();
			if(rset != null     && rset.next() ){
				value = rset.getString(1);
				if(!value.equals("")){
					
					// Status is the trimmed first Char255-separated token of column one, so "5"
					// followed by Char255 and more text gives 5; a non-numeric token leads to code
					// -1012.
					status = Integer.parseInt((new StringTokenizer(value, JTSConstant.Char255)).nextToken().trim());
					opBuf.append(gen.writeValueOf("Status", String.valueOf(status)));
					if( status < 0 ){
						opBuf.append(gen.writeValueOf("Error", JTSDBError.getMessage(status)));
					}
				}
			}
			opBuf.append(gen.closeOutputFile("NGOAuthorizeKeyword"));
			if(rset!= null) rset.close();
			rset = null;
			// Status is still -1 when no row or an empty value came back, so that case rolls back.
			if(status >= 0){
				con.commit();
			}else{
				con.rollback();
			}
		}catch( SQLException sqlExc )
		{
			DatabaseTransactionServer.errorlog.debug("", sqlExc);
			errCode = -1003 ;
			errMsg = sqlExc.getMessage();
		}
		catch( NumberFormatException numExc )
		{
			DatabaseTransactionServer.errorlog.debug("", numExc);
			errCode = -1012 ;
		}
		catch( NullPointerException npExc )
		{
			DatabaseTransactionServer.errorlog.debug("", npExc);
			DatabaseTransactionServer.errorlog.debug("", npExc);
			errCode = -1001 ;
		}
		catch( Exception e )
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1000 ;
			errMsg = e.toString();
		}
		catch( Error err )
		{
			DatabaseTransactionServer.errorlog.debug("", err);
			errCode = -1000 ;
			errMsg = err.toString();
		}
		finally
		{
			try
			{
				// After a commit there is nothing left to undo; after an exception this discards
				// partial work.
				if( !con.getAutoCommit() ) con.rollback();
				if( pstmt != null ) pstmt.close();
			}
			catch( Exception e )
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				errCode = -1000 ;
				errMsg = e.toString();
			}

			// For number-format and null-pointer failures errMsg stays null.
			if( errCode != 0 )
			throw new JTSException( errCode, errMsg );
		}
		return opBuf.toString();
	}
}
