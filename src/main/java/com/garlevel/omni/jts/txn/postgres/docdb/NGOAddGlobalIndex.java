/*
 * Calls the database function PRTAddGlobalIndex with nine parameters taken from the request XML,
 * then turns its single delimited result string into an XML response. Each request value is bound
 * in parameter order. Empty values become SQL NULL or a default flag. Auto-commit is switched off
 * first, so the work can be committed on a non-negative status and rolled back otherwise. Each
 * failure is logged and mapped to an error code, which the finally block raises as a JTSException
 * after rolling back and closing the statement.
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

public class NGOAddGlobalIndex extends NGOServerInterface
{
	public String execute(Connection con, XMLParser xmlParser, XMLGenerator xmlGen) throws JTSException
	{
		PreparedStatement stmt=null;		
		// Stays 0 unless a catch block assigns a code; a non-zero value makes the finally block
		// throw instead of returning the XML.
		int errCode = 0;
		String errMsg = null; 
		StringBuffer xmlBuff = null;
		
		try
		{
			con.setAutoCommit(false);

			String callFunction = "select PRTAddGlobalIndex(?,?,?,?,?,?,?,?,?)";
			stmt = con.prepareStatement(callFunction);
			
			// Parsing an empty or non-numeric UserDBId throws NumberFormatException, which is
			// reported as -1012.
			stmt.setInt(1,Integer.parseInt(xmlParser.getValueOf("UserDBId")));
			stmt.setString(2,DatabaseTransactionServer.hostName);
			
			String xmlValue=xmlParser.getValueOf("IndexName");
			if(xmlValue.equals(""))
				stmt.setNull(3,Types.CHAR);
			else
				stmt.setString(3,xmlValue);

			xmlValue=xmlParser.getValueOf("IndexType");
			// Only the first character is sent, so "Text" binds "T"; an empty value becomes char
			// 0, which is bound as NULL below.
			char indexType=xmlValue.equals("")?0:xmlValue.charAt(0);
			if(indexType!=0)
				stmt.setString(4,String.valueOf(indexType));
			else
				stmt.setNull(4,Types.CHAR);
   
			xmlValue=xmlParser.getValueOf("IndexLength");
			if(xmlValue.equals(""))
				stmt.setNull(5,Types.INTEGER);
			else
				stmt.setInt(5,Integer.parseInt(xmlValue));

			xmlValue=xmlParser.getValueOf("IndexFlag");
			if(xmlValue.equals(""))
				stmt.setNull(6,Types.CHAR);
			else
				stmt.setString(6,xmlValue);

			xmlValue=xmlParser.getValueOf("CheckExistenceOnly");
			char checkExistenceOnly=xmlValue.equals("")?0:xmlValue.charAt(0);
			if(checkExistenceOnly!=0)
				stmt.setString(7,String.valueOf(checkExistenceOnly));
			else
				stmt.setNull(7,Types.CHAR);
   
			xmlValue=xmlParser.getValueOf("Pickable");
			// Unlike IndexType, Pickable and RightsCheckFlag are never NULL: an empty value
			// defaults to 'N'.
			char pickAble=xmlValue.equals("")?'N':xmlValue.charAt(0);
			stmt.setString(8,String.valueOf(pickAble));

			xmlValue=xmlParser.getValueOf("RightsCheckFlag");
			char rightsCheckFlag=xmlValue.equals("")?'N':xmlValue.charAt(0);
			stmt.setString(9,String.valueOf(rightsCheckFlag));

			stmt.execute();

			ResultSet rs=null;
			String outputdata=null;
			int status=-1;

			String funcName = new String("NGOAddGlobalIndex");
			xmlBuff = new StringBuffer();
			xmlBuff.append(xmlGen.createOutputFile(funcName));
			rs = stmt.getResultSet();
			// Without a result set, without a row, or with an empty first column, status stays -1,
			// so no Status element is written and the transaction is rolled back; a null column
			// value raises NullPointerException instead (-1001).
			if(rs!=null)
			if(rs.next())
				if(!(outputdata=rs.getString(1)).equals(""))
				{
					// Result holds the status followed by the index id, separated by Char255
					StringTokenizer st = new StringTokenizer(outputdata,JTSConstant.Char255);

					// The first token is the numeric status, so "0", Char255, "17" gives status 0
					// and IndexId 17.
					status=Integer.parseInt(st.nextToken().trim());
					
					xmlBuff.append(xmlGen.writeValueOf("Status",String.valueOf(status)));
					if(status<0)
					{
						xmlBuff.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(status)));
						// For these two error statuses an index id follows the status and is still
						// reported alongside the error.
						if(status==-50044 || status==-50152) 
 						{
 							String temp=st.nextToken().trim();
 							if(!temp.equals(""))
 								xmlBuff.append(xmlGen.writeValueOf("IndexId",String.valueOf(temp)));
 						}
					}
					else
						{
 							// On success a second token is required; if it is absent, nextToken
 							// throws NoSuchElementException, caught as a generic Exception
 							// (-1000).
 							String temp=st.nextToken().trim();
 							if(!temp.equals(""))
 								xmlBuff.append(xmlGen.writeValueOf("IndexId",String.valueOf(temp)));
						}
				}

			xmlBuff.append(xmlGen.closeOutputFile("NGOAddGlobalIndex"));

	if(status>=0)
      					con.commit();    
					     else
                  				con.rollback();          
                
      				}catch(SQLException e){
      					DatabaseTransactionServer.errorlog.debug("",e);
      					// SQL failures map to -1003 and keep the driver's message for the
      					// JTSException.
      					errCode = -1003;
      					errMsg = e.getMessage();
      				}
      				catch(NumberFormatException nfe){
      					DatabaseTransactionServer.errorlog.debug("",nfe);
      					errCode = -1012;
      				}
      				catch(NullPointerException nulle)
      				{
      					DatabaseTransactionServer.errorlog.debug("",nulle);
      					errCode = -1001;
      				}
      				catch(Exception e)
      				{
      					DatabaseTransactionServer.errorlog.debug("",e);
      					errCode = -1000;
      					errMsg = e.toString();
      				}
      				catch(Error e)
      				{
      					DatabaseTransactionServer.errorlog.debug("",e);
      					errCode = -1000;
      					errMsg = e.toString();
      				}
      				finally
      				{
      					try
      					{
      						// Rollback runs on every path, so anything not already committed above
      						// is discarded, including work done before an exception.
      						con.rollback();
      						if(stmt!=null)	stmt.close();
      						
      					}
      					catch(Exception e)
      					{
      						DatabaseTransactionServer.errorlog.debug("",e);
      						errCode = -1000;
      						errMsg = e.toString();
      					}

     					if(errCode != 0)
      					throw new JTSException(errCode,errMsg);
				return xmlBuff.toString();
				}
			}
		}
